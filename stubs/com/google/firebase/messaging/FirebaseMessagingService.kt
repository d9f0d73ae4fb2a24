/*
 * Stand-in for Firebase's messaging service (not served here): a plain Service. No push arrives
 * by itself; whoever plays the system calls onMessageReceived (or onNewToken) on the service.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    /**
     * Binds nothing, unlike Firebase's service, which returns its own binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
