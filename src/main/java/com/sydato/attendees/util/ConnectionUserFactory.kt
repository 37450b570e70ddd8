package com.sydato.attendees.util

import com.sydato.models.Attendee
import com.sydato.models.Connection
import com.sydato.persistence.util.GlobalsUtil

class ConnectionUserFactory {
    /**
     * @return the connection's user who is not the signed-in user, the same object on every call,
     * or null when there is none
     */
    fun getConnectionUser(connection: Connection): Attendee? =
        connection.users?.firstOrNull { it != GlobalsUtil.CURRENT_USER }
}
