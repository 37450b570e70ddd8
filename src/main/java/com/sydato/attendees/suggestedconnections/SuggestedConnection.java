package com.sydato.attendees.suggestedconnections;

import com.sydato.models.Attendee;

/**
 * A user suggested to the signed-in user as a new connection.
 */
public class SuggestedConnection {
    private Attendee user;

    public Attendee getUser() {
        return user;
    }
}
