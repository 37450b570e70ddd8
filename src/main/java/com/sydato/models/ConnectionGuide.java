package com.sydato.models;

/**
 * The guide through which two users connected or were invited.
 */
public class ConnectionGuide {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
