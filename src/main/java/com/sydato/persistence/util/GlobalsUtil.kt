package com.sydato.persistence.util

import com.sydato.models.Attendee

object GlobalsUtil {
    /** The signed-in user, or null. */
    @JvmField
    var CURRENT_USER: Attendee? = null
}
