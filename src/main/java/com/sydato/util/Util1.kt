package com.sydato.util

import java.util.concurrent.TimeUnit

object Util1 {
    fun millisToSeconds(ms: Long) = TimeUnit.MILLISECONDS.toSeconds(ms)
}
