package com.sydato.attendees.event

/**
 * Posted on the default EventBus after the signed-in user's invitations were fetched.
 */
class EventConnectInvitationUpdated
