/*
 * Writes a caught throwable, with its stack trace, to the Android log.
 */
package com.sydato.crashlogger

import android.util.Log

object CrashLogger {
    fun logException(throwable: Throwable) {
        Log.e("CrashLogger", throwable.toString(), throwable)
    }
}
