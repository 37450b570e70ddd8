package com.sydato.persistence

/**
 * The signed-in session. The host app's sign-in sets data.
 */
class BaseSessionState private constructor() {
    /** The session's token (JWT), null or empty when signed out. */
    var data: String? = null

    companion object {
        private val instance = BaseSessionState()

        @JvmStatic
        fun getInstance() = instance
    }
}
