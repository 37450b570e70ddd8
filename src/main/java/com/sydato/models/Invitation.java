package com.sydato.models;

/**
 * An open invitation from one user to another to connect, sent through a connection guide.
 */
public class Invitation {
    private String id;
    private Attendee inviter;
    private Attendee invitee;
    private ConnectionGuide connectionGuide;

    public String getId() {
        return id;
    }

    public Attendee getInviter() {
        return inviter;
    }

    public Attendee getInvitee() {
        return invitee;
    }

    public ConnectionGuide getConnectionGuide() {
        return connectionGuide;
    }
}
