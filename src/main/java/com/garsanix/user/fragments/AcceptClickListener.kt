/*
 * On each click, writes ServerValue.TIMESTAMP to the node FirebaseHelper.getCurrentTimeStamp gives
 * for the fragment's requestId, and passes completion to a TimestampCompletionListener built
 * around this listener.
 */
package com.garsanix.user.fragments

import android.view.View
import com.google.firebase.database.ServerValue
import com.garsanix.user.firebasedb.FirebaseHelper

internal class AcceptClickListener (val fragment: NotificationDetailsFragment): View.OnClickListener {
    override fun onClick(view: View) {
        //save server time stamp in firebase
        FirebaseHelper.getCurrentTimeStamp(fragment.requestId).setValue(ServerValue.TIMESTAMP, TimestampCompletionListener(this))
    }
}
