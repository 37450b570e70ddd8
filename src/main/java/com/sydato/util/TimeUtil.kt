/*
 * Converts milliseconds to whole seconds and drops the remainder, so 1999 becomes 1.
 */
package com.sydato.util

import java.util.concurrent.TimeUnit

object TimeUtil {
    fun millisToSeconds(ms: Long) = TimeUnit.MILLISECONDS.toSeconds(ms)
}
