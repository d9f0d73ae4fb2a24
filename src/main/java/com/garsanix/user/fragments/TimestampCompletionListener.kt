/*
 * After a database write completes for an AcceptClickListener, shows the fragment's progress bar
 * and issues a single read of the current timestamp for the fragment's requestId. The fragment's
 * currentTimeStampValueEventListnerForStartOrEndService receives the result of that read.
 */
package com.garsanix.user.fragments

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper

internal class TimestampCompletionListener(private val outer:AcceptClickListener): DatabaseReference.CompletionListener {
    /**
     * The error argument e is not checked, so both steps run after success and failure alike.
     */
    override fun onComplete(e: DatabaseError?, reference: DatabaseReference) {

        //display progressbar here
        outer.fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.VISIBLE
        //Call firebase here to get current time stamp
        FirebaseHelper.getCurrentTimeStamp(outer.fragment.requestId).addListenerForSingleValueEvent(outer.fragment.currentTimeStampValueEventListnerForStartOrEndService)

    }
}
