/*
 * On click, writes the server's current time to the request's timestamp node. Once the write
 * completes, it shows the progress bar, hides the started layout and reads the node back a single
 * time through CurrentTimeStampValueEventListener. Reading only after completion means the value
 * read is the resolved server time, not the placeholder.
 */
package com.garsanix.user.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper

class SetTimestampClickListener(private val fragment: AfterStartWorkFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        FirebaseHelper.getCurrentTimeStamp(fragment.requestId)
            .setValue(
                ServerValue.TIMESTAMP,
                object :
                    DatabaseReference.CompletionListener {
                    override fun onComplete(
                        error: DatabaseError?,
                        ref: DatabaseReference
                    ) {
                        // The completion callback can arrive after the fragment has detached, when
                        // requireView would throw.
                        if (!fragment.isAdded) {
                            return
                        }

                        fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.VISIBLE
                        fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE



                        // A single-value read fires once and then detaches, so the listener does
                        // not run again on later changes.
                        FirebaseHelper.getCurrentTimeStamp(fragment.requestId).addListenerForSingleValueEvent(
                            CurrentTimeStampValueEventListener(fragment)
                        )
                    }
                })

    }

}
