/*
 * Scopes cached invitations to one user id; each read builds a new mutable list, so changing it
 * leaves the stored rows untouched.
 */
package com.sydato.attendees.cache

import android.content.Context
import com.sydato.models.Invitation

/**
 * The invitations of one user.
 */
class InvitationCache(context: Context, userId: String?) :
    JsonCache<Invitation>(context, "invitation", userId ?: "", Invitation::class.java) {
    val invitations: MutableList<Invitation> get() = readAll()

    override fun key(item: Invitation): String = item.id
}
