/*
 * Stand-in for Firebase's instance id (not served here, and its token comes from Google's
 * servers): hands out one push token per install of the app, kept for the life of the process.
 */
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {

    /**
     * A random UUID is never null here, unlike Firebase, whose token can be null until
     * registration ends.
     */
    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
