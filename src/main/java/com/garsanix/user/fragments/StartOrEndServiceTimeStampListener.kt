/*
 * Handles the one-time read of the server timestamp for NotificationDetailsFragment: it stores the
 * value on the fragment, starts or ends the service depending on serviceStatus, and hides the
 * progress bar.
 */
package com.garsanix.user.fragments

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.R

internal class StartOrEndServiceTimeStampListener(private val fragment:NotificationDetailsFragment) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {

        // If the snapshot does not exist, the progress bar keeps its current visibility.
        if (dataSnapshot.exists())
        {
            if(dataSnapshot.value != null) {
                // The snapshot value must be a Long, otherwise this cast throws.
                fragment.currentServerTimestamp = dataSnapshot.value as Long

                // Status -1 leads to the start request and 3 to the end request; any other status
                // only hides the progress bar.
                if(fragment.serviceStatus == -1){
                    fragment.doAcceptStartRequest()
                } else if(fragment.serviceStatus == 3){
                    fragment.doAcceptEndRequest()
                }
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
            }  else {
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
            }
        }

    }
    override fun onCancelled(databaseError: DatabaseError) {
        // Failed to read value

    }
}
