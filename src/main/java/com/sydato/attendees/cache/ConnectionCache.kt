/*
 * Scopes cached connections to one user id, keyed by connection id; a null user id is stored under
 * an empty scope.
 */
package com.sydato.attendees.cache

import android.content.Context
import com.sydato.models.Connection

/**
 * The connections of one user.
 */
class ConnectionCache(context: Context, userId: String?) :
    JsonCache<Connection>(context, "connection", userId ?: "", Connection::class.java) {
    val connections: List<Connection> get() = readAll()

    override fun key(item: Connection): String = item.id
}
