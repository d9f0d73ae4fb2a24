package com.garsanix.user.fcm

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseInstanceIDService : FirebaseMessagingService() {

    private var mPref: SharedPreferences? = null

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        Log.d(TAG, "Refreshed token: $newToken")
        /* At the time of installation, a registration token is generated for the client app instance. This token uniquely identifies an app instance to FCM */
        mPref = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // Stores the token under "device_token" in "pref_user". apply() writes asynchronously, so
        // a read right afterwards may still return the previous token.
        mPref!!.edit().putString("device_token", newToken).apply()


    }

    companion object {
        var TAG = "MyFirebaseInstanceIDService"
    }
}
