/*
 * Singleton callback for Google sign-out results; it only logs, whatever status arrives.
 */
package com.garsanix.user.activities

import android.util.Log

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

object SignOutResultCallback : ResultCallback<Status> {

    override fun onResult(status: Status) {
        Log.e("google_signin", "Log Out")
    }
}
