package com.garsanix.user.fragments

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.R
import com.garsanix.user.customDialogs.PaymentDetailsDialog
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.utils.GarsanixUtils
import com.paypal.android.sdk.payments.PayPalConfiguration
import kotlinx.android.synthetic.main.fragment_notification_details.*

class NotificationDetailsFragment : Fragment() {
    // Stores an elapsedRealtime value in milliseconds, used for comparing the time between clicks.
    private var mLastClickTime: Long = 0
    private var providerName = ""
    private var providerFirstName = ""
    internal var requestId: Int = 0
    private var providerId: Int = 0
    // -1 until the first request update arrives; it then holds the latest request status.
    internal var serviceStatus: Int = -1
    private var categoryName = ""
    private var categoryNameInSp = ""
    private var phoneWithCountryCode = ""
    private var categoryId: Int = 0
    private var companyId: Int = 0
    // Starts true and is cleared the first time status 5 is handled.
    private var showDialog = true
    private var companyName = ""
    private var paymentDetailsDialog: PaymentDetailsDialog? = null
    internal var currentServerTimestamp: Long = 0
    //Chronometer for service time
    private var serviceStartTime: Long = 0
    // Filled from total_time in milliseconds, and used for the duration text once payment is
    // pending.
    private var totalTimeInMiliSeconds: Long = 0
    private var elapsedServiceTime: Long = 0
    private var serviceResumeTime: Long = 0

    private var userData: SignUpModelData? = null
    private var spProfileData: SPProfileData? = null
    private var tvFinalAmount: Float = 0f
    private var finalTip: Float = 0f
    private var payPalConfig: PayPalConfiguration? = null
    private val PAYPAL_REQUEST_CODE = 123

    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                // Updates can arrive after the fragment has been detached; views and activity are
                // not usable then, so the update is dropped.
                if (!isAdded) {
                    return
                }
                if (dataSnapshot.value != null) {
                    val requestModelData = dataSnapshot.getValue(FirebaseRequestModel::class.java)
                    if (requestModelData != null) {
                        serviceStatus = requestModelData.status

                        // start_time may arrive as an integer or a floating-point number, so it is
                        // converted through its string form; a value of 0 or below means the
                        // service has not started and falls through to the "not accepted" layout.
                        if (dataSnapshot.hasChild("start_time") && requestModelData.start_time.toString().toDouble() > 0) {
                            serviceStartTime = requestModelData.start_time.toString().toLong()
                            totalTimeInMiliSeconds = requestModelData.total_time.toString().toLong()
                            serviceResumeTime = requestModelData.resume_time.toString().toLong()

                            ll_service_started.visibility = View.VISIBLE
                            txt_req_accept.visibility = View.VISIBLE
                            ll_started_not_accepted.visibility = View.GONE
                            // spProfileData and userData must be loaded before the request
                            // listener fires, because the !! operators throw if they are still
                            // null.
                            if (spProfileData!!.recurring_type == "recurring"){
                                txt_work_history.visibility = View.VISIBLE
                            } else {
                                txt_work_history.visibility = View.GONE
                            }
                            //Check service is started or not accepted by provider and start chronometer.
                            val serviceStartTimeStamp = GarsanixUtils.getDateTimeFromTimestamp(requestModelData.start_time.toString().toLong())

                            val totalTime = requestModelData.total_time

                            // Status -1 replaces the started layout set above with the "not
                            // accepted" layout.
                            if (requestModelData.status == -1) {
                                ll_service_started.visibility = View.GONE
                                txt_req_accept.visibility = View.GONE
                                ll_started_not_accepted.visibility = View.VISIBLE
                            } else if (requestModelData.status == 1) {
                                //Pause Chronometer.
                                cm_timer.base = SystemClock.elapsedRealtime()-totalTime
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                                cm_timer.stop()

                                //Show chronometer.
                                ll_service_started.visibility = View.VISIBLE
                                if (spProfileData!!.recurring_type == "recurring") {
                                    txt_work_history.visibility = View.VISIBLE
                                } else {
                                    txt_work_history.visibility = View.GONE
                                }
                            } else if (requestModelData.status == 2) {
                                //Get elapsed time
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_in_progress))
                                val resumeTime = GarsanixUtils.getDateTimeFromTimestamp(requestModelData.resume_time.toString()
                                        .toLong())
                                val serviceInProgressCurrentDate = GarsanixUtils.getDateTimeFromTimestamp(requestModelData.current_timestamp.toString()
                                        .toLong())
                                // While running after a resume, the time since resume_time is
                                // added to total_time, the work stored before the pause. Example:
                                // total 60,000 ms plus 30,000 ms since resume gives 90,000 ms.
                                elapsedServiceTime = serviceInProgressCurrentDate.time - resumeTime.time
                                elapsedServiceTime += totalTime

                                // The chronometer counts from its base in the elapsedRealtime
                                // clock, so moving the base back by the elapsed work makes the
                                // display start at that work time, not at zero.
                                cm_timer.base = SystemClock.elapsedRealtime() - elapsedServiceTime
                                cm_timer.start()

                                //Show chronometer.
                                ll_service_started.visibility = View.VISIBLE
                                if (spProfileData!!.recurring_type == "recurring") {
                                    txt_work_history.visibility = View.VISIBLE
                                } else {
                                    txt_work_history.visibility = View.GONE
                                }
                            } else if (requestModelData.status == 3) {
                                //Pause Chronometer.
                                cm_timer.base = SystemClock.elapsedRealtime()-totalTime
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                                cm_timer.stop()

                                //Show chronometer and hide buttons.
                                ll_service_started.visibility = View.VISIBLE
                                txt_req_accept.visibility = View.GONE
                                ll_started_not_accepted.visibility = View.VISIBLE
                                tv_requested.text = providerName + " " + GarsanixUtils.getString(activity!!, getString(R.string.end_by))
                                if (spProfileData!!.recurring_type == "recurring") {
                                    txt_work_history.visibility = View.VISIBLE
                                } else {
                                    txt_work_history.visibility = View.GONE
                                }
                            } else if (requestModelData.status == 4) {
                                //Pause Chronometer.
                                cm_timer.base = SystemClock.elapsedRealtime()-totalTime
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                                cm_timer.stop()

                                //Show chronometer and hide buttons.
                                ll_service_started.visibility = View.VISIBLE
                                txt_req_accept.visibility = View.GONE
                                ll_started_not_accepted.visibility = View.GONE
                                //finish this fragment and add after end service fragment
                                ll_service_started.visibility = View.GONE
                                val afterStartWorkFragment = AfterStartWorkFragment()
                                val mBundle = Bundle()
                                mBundle.putInt("cat_id", categoryId)
                                mBundle.putInt("provider_id", providerId)
                                mBundle.putString("cat_name", categoryName)
                                mBundle.putString("cat_name_sp", categoryNameInSp)
                                mBundle.putString("request_id", requestId.toString())
                                afterStartWorkFragment.setArguments(mBundle)

                                // The current entry is popped before AfterStartWorkFragment is
                                // added, so back navigation does not return to this screen.
                                activity?.supportFragmentManager?.popBackStack()
                                activity?.supportFragmentManager?.beginTransaction()
                                        ?.add(R.id.frameContainer, afterStartWorkFragment)
                                        ?.addToBackStack(null)
                                        ?.commit()

                            } else if (requestModelData.status == 0) {
                                //Get elapsed time
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_in_progress))
                                val currentDate = GarsanixUtils.getDateTimeFromTimestamp(requestModelData.current_timestamp.toString()
                                        .toLong())
                                // Elapsed time is measured between two server timestamps, so a
                                // wrong device clock does not skew it. Example: start 1,000,000 ms
                                // and current 1,090,000 ms give 90,000 ms, and the chronometer
                                // shows 01:30.
                                elapsedServiceTime = currentDate.time - serviceStartTimeStamp.time

                                cm_timer.base = SystemClock.elapsedRealtime() -elapsedServiceTime
                                cm_timer.start()

                                //Show chronometer and hide buttons.
                                ll_service_started.visibility = View.VISIBLE
                                txt_work_duration.visibility = View.VISIBLE
                                llr_timer.visibility = View.VISIBLE
                                llr_recurring_service_btn.visibility = View.GONE
                                if (spProfileData!!.recurring_type == "recurring") {
                                    txt_work_history.visibility = View.VISIBLE
                                } else {
                                    txt_work_history.visibility = View.GONE
                                }
                            } else if (requestModelData.status == 5) {
                                //Pause Chronometer.
                                cm_timer.base = SystemClock.elapsedRealtime()-totalTime
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                                cm_timer.stop()
                                //Hide chronometer button
                                bt_paynow.visibility = View.VISIBLE
                                ll_payment_pending.visibility = View.VISIBLE
                                ll_service_started.visibility = View.GONE
                                ll_started_not_accepted.visibility = View.GONE
                                txt_req_accept.visibility = View.GONE
                                llr_recurring_service_btn.visibility = View.GONE
                                if (tv_duration.text.toString().isEmpty()) {
                                    // The total is rounded to whole seconds before formatting.
                                    // Example: 90,400 ms becomes 90 s. The text is written only
                                    // while empty, so repeated updates do not overwrite it.
                                    tv_duration.text = GarsanixUtils.getDuration(Math.round(totalTimeInMiliSeconds.toDouble()/1000.0), context!!)
                                }
                                tv_paid_amount.text = getString(R.string.dollar_zero, userData!!.currency_symbol)
                                ll_service_started.visibility = View.GONE
                                // The flag lets the payment step run once per fragment instance,
                                // even though this listener fires on every change to the request
                                // node.
                                if (showDialog) {
                                    showDialog = false
                                    // Recurring services load the provider profile first, while
                                    // others go straight to the payment summary.
                                    if (spProfileData!!.recurring_type == "recurring"){
                                        doGetProviderProfileForNotification()
                                    } else {
                                        callGetPaymentSummary()
                                    }
                                }

                            } else if (requestModelData.status == 6) {
                                bt_paynow.visibility = View.GONE
                                ll_payment_pending.visibility = View.GONE
                                ll_started_not_accepted.visibility = View.GONE
                                txt_req_accept.visibility = View.GONE
                                llr_recurring_service_btn.visibility = View.VISIBLE
                                ll_service_started.visibility = View.VISIBLE
                                if (spProfileData!!.recurring_type == "recurring") {
                                    txt_work_history.visibility = View.VISIBLE
                                    txt_work_duration.visibility = View.GONE
                                } else {
                                    txt_work_history.visibility = View.GONE
                                    txt_work_duration.visibility = View.GONE
                                }
                                llr_timer.visibility = View.GONE
                            }
                        } else {
                            // Without a positive start_time the request is shown as not yet
                            // started.
                            ll_started_not_accepted.visibility = View.VISIBLE
                        }

                        // The progress bar is hidden only after a request model has been parsed; a
                        // snapshot that cannot be parsed leaves it showing.
                        pb_service_in_progress.visibility = View.GONE
                    }

                } else {
                    // A node that exists but has no value still ends the loading state.
                    pb_service_in_progress.visibility = View.GONE
                }
            }
        }

        /**
         * This method will be triggered in the event that this listener either failed at the server, or
         * is removed as a result of the security and Firebase Database rules.
         * @param databaseError A description of the error that occurred
         */
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    // This listener receives the fragment itself, so it can read and update requestId,
    // serviceStatus and currentServerTimestamp, which are internal for that reason.
    internal val currentTimeStampValueEventListnerForStartOrEndService = CurrentTimeStampForStartOrEndServiceListener(this)

    // The request listener is attached only after the server time has been read, so the first
    // request update runs with a server time already known.
    private val currentTimeStampValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    // The server time node must hold a whole number; Firebase returns such values
                    // as Long, and any other type would make this cast throw.
                    currentServerTimestamp = dataSnapshot.value as Long
                    // Removing before adding keeps exactly one request listener attached, because
                    // every server time update would otherwise register another copy and repeat
                    // each UI update.
                    FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                    FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(requestIdValueEventListner)
                }

            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

}
