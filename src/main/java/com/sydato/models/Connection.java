package com.sydato.models;

import java.util.List;

/**
 * An accepted connection between two users, made through a connection guide.
 */
public class Connection {
    private String id;
    private ConnectionGuide connectionGuide;
    private List<Attendee> users;

    public String getId() {
        return id;
    }

    public ConnectionGuide getConnectionGuide() {
        return connectionGuide;
    }

    public List<Attendee> getUsers() {
        return users;
    }
}
