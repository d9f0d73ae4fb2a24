/*
 * Reads back the server timestamp that SetTimestampClickListener wrote and stores it on the
 * fragment. It then advances the service by serviceStatus: -1 accepts the start, 3 accepts the
 * end, and other values only refresh the layout. In every case where the node exists it hides the
 * progress bar, shows the started layout, and shows work history only for recurring profiles. A
 * missing node leaves the screen unchanged.
 */
package com.garsanix.user.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.R

class CurrentTimeStampValueEventListener(
    private var fragment: AfterStartWorkFragment
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()){
            if (snapshot.value!=null){
                // The resolved server time arrives as whole milliseconds, so it is cast to Long
                // and assigned before either accept call runs.
                fragment.currentServerTimestamp=snapshot.value as Long
                if (fragment.serviceStatus == -1)
                    fragment.doAcceptStartRequest()
                else if (fragment.serviceStatus == 3)
                    fragment.doAcceptEndRequest()
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE

                // spProfileData must already be set; only a recurring_type of exactly "recurring"
                // shows the work history link.
                if (fragment.spProfileData!!.recurring_type == "recurring") {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                } else {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                }
            }
            else{
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE

                if (fragment.spProfileData!!.recurring_type == "recurring") {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                } else {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                }
            }

        }
    }

    override fun onCancelled(error: DatabaseError) {

    }
}
