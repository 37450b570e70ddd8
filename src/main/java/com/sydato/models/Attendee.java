/*
 * Holds one user as Gson reads it from JSON, with setters for the connection fields (status,
 * connection id, guide name and invitation id) so they can be filled in after reading. Equality
 * and hash use the id alone, so copies of one user from different lists match, as in
 * ConnectionUserFactory's comparison with the signed-in user.
 */
package com.sydato.models;

import java.util.Objects;

/**
 * A user of the networking feature: an attendee of a guide, a party to a connection or an
 * invitation, or a suggested connection. Two objects of the same user are equal.
 */
public class Attendee {

    public enum ConnectionStatus { NONE, ACTIVE, INBOUND, OUTBOUND }

    private String id;
    private String name;
    private boolean checkedIn;
    /**
     * Stays NONE when the JSON has no such field, because Gson builds the object through its
     * no-argument constructor, which runs this initializer.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.NONE;
    private String connectionGuideName;
    private String connectionId;
    private String invitationId;

    public String getIdLegacy() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public String getConnectionGuideName() {
        return connectionGuideName;
    }

    public void setConnectionGuideName(String connectionGuideName) {
        this.connectionGuideName = connectionGuideName;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(String invitationId) {
        this.invitationId = invitationId;
    }

    @Override
    public boolean equals(Object other) {
        // Two users whose ids are both null are also equal, since Objects.equals treats two nulls
        // as equal.
        return other instanceof Attendee && Objects.equals(id, ((Attendee) other).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone so it agrees with equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }
}
