/*
 * Stand-in for Firebase's ServerValue: TIMESTAMP is the same placeholder map as in Firebase, and
 * the in-memory tree writes it as the current time in milliseconds.
 */
package com.google.firebase.database

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
