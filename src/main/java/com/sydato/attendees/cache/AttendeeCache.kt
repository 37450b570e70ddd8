/*
 * Scopes the JSON cache to one product, so each product's attendees are stored, read and cleared
 * apart from the others.
 */
package com.sydato.attendees.cache

import android.content.Context
import com.sydato.models.Attendee

/**
 * The checked-in attendees of one guide product.
 */
class AttendeeCache(context: Context, productIdentifier: String) :
    JsonCache<Attendee>(context, "attendee", productIdentifier, Attendee::class.java) {
    val attendees: List<Attendee> get() = readAll()

    fun updateAttendee(attendee: Attendee) = put(attendee)

    fun deleteAttendee(attendee: Attendee) = delete(attendee)

    /**
     * Attendees with the same id share one row, and the later put replaces it.
     */
    override fun key(item: Attendee): String = item.getIdLegacy()
}
