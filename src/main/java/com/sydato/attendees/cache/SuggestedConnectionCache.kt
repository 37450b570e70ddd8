/*
 * Scopes cached suggestions by product and user together, joined with a slash, so changing either
 * one reads a different set of rows.
 */
package com.sydato.attendees.cache

import android.content.Context
import com.sydato.attendees.suggestedconnections.SuggestedConnection

/**
 * The connections suggested to one user for one guide product.
 */
class SuggestedConnectionCache(context: Context, productIdentifier: String, userId: String?) :
    JsonCache<SuggestedConnection>(context, "suggested", "$productIdentifier/${userId ?: ""}", SuggestedConnection::class.java) {
    val suggestedConnections: List<SuggestedConnection> get() = readAll()

    /**
     * The key is the suggested user's id, so each user is kept at most once per scope.
     */
    override fun key(item: SuggestedConnection): String = item.user.getIdLegacy()
}
