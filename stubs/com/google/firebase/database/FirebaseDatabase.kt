/*
 * Stand-in for Firebase's realtime database (not served here): one in-memory tree for the whole
 * process (see Repo.kt). Persistence needs nothing, since the tree lives as long as the process.
 */
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    /**
     * Ignored here; Firebase throws when it is called after the database is first used.
     */
    fun setPersistenceEnabled(isEnabled: Boolean) {}

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
