/*
 * Stand-in for Firebase's RemoteMessage: built, as in Firebase, from the push's Bundle; its data
 * is the Bundle's string entries.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
