/*
 * Stand-in for Firebase's DatabaseError. The in-memory tree has no rules or network, so it never
 * reports one; the type exists for the listeners' signatures.
 */
package com.google.firebase.database

class DatabaseError internal constructor(val details: String) {
    override fun toString(): String = "DatabaseError: $details"
}
