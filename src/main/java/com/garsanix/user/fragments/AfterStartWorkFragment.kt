package com.garsanix.user.fragments

import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.R
import com.garsanix.user.customDialogs.PaymentDetailsDialog
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.PaypalModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.utils.GarsanixUtils
import com.paypal.android.sdk.payments.PayPalConfiguration

// Shows a running service request and updates the screen from the Firebase request data.
@Suppress("DEPRECATION")
class AfterStartWorkFragment : Fragment() {
    /**
     * Request code used to match the PayPal activity result.
     */
    private val PAYPAL_REQUEST_CODE = 123

    /**
     * -1 means no status has been read from Firebase yet.
     */
    internal var serviceStatus = -1
    private var providerName: String = ""
    private var providerFirstName: String = ""
    private var callGetPaymentWS = false
    private var callCostDetailWS = 0
    private var callSetUpMethod = 0
    internal var requestId: Int = 0
    /**
     * Lets the payment lookup in the status 5 branch run only once.
     */
    private var showDialog: Boolean = true
    private var categoryId = 0
    private var providerId: Int = 0
    private var paymentDetailsDialog: PaymentDetailsDialog? = null
    private var categoryNameInSp = ""
    private var categoryName: String = ""
    private var companyName: String = ""
    private var companyId: Int = 0
    private var payPalConfig: PayPalConfiguration? = null
    private var phoneWithCountryCode: String = ""
    private lateinit var userData: SignUpModelData

    internal lateinit var spProfileData: SPProfileData
    private var tvFinalAmount: Float = 0f
    private var finalTip: Float = 0f
    /**
     * Holds the time of the last click, to debounce button taps.
     */
    private var mLastClickTime: Long = 0
    private var serviceStartTime: Long = 0
    private var serviceResumeTime: Long = 0
    private var elapsedServiceTime: Long = 0
    internal var currentServerTimestamp: Long = 0
    private var paypalPaymentModel: PaypalModel? = null

    private var totalTimeInMiliSeconds: Long = 0
    /**
     * Runs on every change to the request node and rebuilds the visible state from the status and
     * timing fields.
     */
    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                // The listener can fire after the fragment has been detached. Returning here
                // avoids calling requireView and getString, which would throw once the fragment is
                // no longer added.
                if (!isAdded) return
                if (dataSnapshot.value != null) {
                    val firebaseUserRequestedServicesData =
                        dataSnapshot.getValue(FirebaseRequestModel::class.java) ?: return

                    val start_time = firebaseUserRequestedServicesData.start_time

                    // The status is stored before the start_time check, so other members see the
                    // latest value even when no timing branch runs.
                    serviceStatus = firebaseUserRequestedServicesData.status

                    // Timing fields are read only after start_time is present and positive. Before
                    // that, the request falls through to the not-accepted layout. A start_time
                    // that cannot be parsed as a number throws here.
                    if (dataSnapshot.hasChild("start_time") && start_time.toString()
                            .toDouble() > 0.0
                    ) {
                        // start_time, total_time and resume_time are converted through toString
                        // because the model's field types are not fixed here. A null field turns
                        // into the text "null" and fails to parse.
                        serviceStartTime = start_time.toString().toLong()
                        totalTimeInMiliSeconds =
                            firebaseUserRequestedServicesData.total_time.toString().toLong()
                        serviceResumeTime =
                            firebaseUserRequestedServicesData.resume_time.toString().toLong()
                        requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text =
                            GarsanixUtils.getDateTimeFirebase(serviceStartTime, "hh:mm a")
                        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                            View.VISIBLE
                        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                            View.GONE
                        if (spProfileData.recurring_type == "recurring_type") {
                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                View.GONE
                        }
                        val callerCurrentTimeStamp = firebaseUserRequestedServicesData.start_time
                        val callerCurrentServerTimeStamp =
                            firebaseUserRequestedServicesData.total_time
                        val callerCurrentTimeStamp1 =
                            GarsanixUtils.getDateTimeFromTimestamp(callerCurrentTimeStamp.toString().toLong())
                        // total_time is read here as the worked time in milliseconds and used as
                        // the timer offset in the paused and ended branches.
                        val timeStampStr = callerCurrentServerTimeStamp

                        // Each status value picks one fixed layout: which of the started,
                        // not-accepted, cost, payment-pending and recurring sections show, and
                        // whether the timer runs or stops.
                        if (firebaseUserRequestedServicesData.status == -1) {
                            requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.VISIBLE

                        } else if (firebaseUserRequestedServicesData.status == 1) {

                            requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility =
                                View.GONE

                            // The stopped timer is set to total_time alone, so it shows exactly
                            // the worked time stored on the request and does not keep counting
                            // while paused.
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - timeStampStr
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                            }
                            requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                View.GONE

                        } else if (firebaseUserRequestedServicesData.status == 2) {

                            requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                GarsanixUtils.getString(activity!!, getString(R.string.service_in_progress))
                            // Time since the last resume plus the time already worked before it
                            val caller_current_time1 = firebaseUserRequestedServicesData.resume_time
                            var caller_current_time2 = firebaseUserRequestedServicesData.current_timestamp
                            var caller_current_time1_income = GarsanixUtils.getDateTimeFromTimestamp(caller_current_time1.toString().toLong())
                            var caller_current_time2_income = GarsanixUtils.getDateTimeFromTimestamp(caller_current_time2.toString().toLong())
                            // The elapsed time is the gap between the last resume and the
                            // request's current timestamp, both parsed through
                            // GarsanixUtils.getDateTimeFromTimestamp, so the two values must use the
                            // same unit for the subtraction to be meaningful.
                            elapsedServiceTime = caller_current_time2_income.time - caller_current_time1_income.time
                            // The time worked before the pause is taken from total_time and added
                            // on top. For example, a resume 90 000 ms before current_timestamp
                            // with a total_time of 600 000 gives 690 000 ms on the timer.
                            elapsedServiceTime += timeStampStr
                            // A Chronometer shows elapsedRealtime minus base, so setting the base
                            // this far back makes it display the accumulated time instead of
                            // starting from zero.
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - elapsedServiceTime
                            requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                            }
                            requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                View.GONE
                        } else if (firebaseUserRequestedServicesData.status == 3) {
                            // WHEN SERVICE COMPLETED BY SP
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - timeStampStr
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility =
                                View.VISIBLE
                            // Recurring and one-off requests load their cost details through
                            // different calls. Only this branch triggers a cost fetch.
                            if (spProfileData.recurring_type == "recurring") {
                                callCostDetailsForRecurService()
                            } else {
                                GetCostDetails()

                            }
                            val status = "$providerName " + GarsanixUtils.getString(activity!!, getString(R.string.end_by))
                            requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = status
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                            }


                        } else if (firebaseUserRequestedServicesData.status == 4) {
                            // Service completed: show the pay-now button and the payment summary
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - timeStampStr
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                            requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                            // recurring
                            if (spProfileData.recurring_type == "recurring") {

                                // For recurring requests, the duration is filled from the
                                // profile's duration only when tv_duration already has text. An
                                // empty field shows "-".
                                if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = "-"
                                } else if (spProfileData.duration != null) {
                                    // The profile duration is a numeric string that is rounded and
                                    // then formatted with getDuration. A non-numeric value throws
                                    // here.
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                        GarsanixUtils.getDuration(
                                            Math.round(
                                                spProfileData.duration!!.toDouble()
                                            ), context!!
                                        )
                                }
                                // An empty paid_amount shows a zero amount with the user's
                                // currency symbol. Otherwise the stored amount is formatted with
                                // that symbol.
                                if (spProfileData.paid_amount == "") {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                        getString(R.string.dollar_zero, userData.currency_symbol)
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                        getString(
                                            R.string.dollar_zero_value,
                                            userData.currency_symbol,
                                            spProfileData.paid_amount
                                        )
                                }
                            } else {
                                if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                    // For one-off requests, the duration comes from total_time,
                                    // converted from milliseconds to whole seconds. For example,
                                    // 125 400 ms rounds to 125 seconds.
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                        GarsanixUtils.getDuration(
                                            Math.round(
                                                totalTimeInMiliSeconds.toDouble() / 1000
                                            ), context!!
                                        )
                                }
                                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                    getString(
                                        R.string.dollar_zero, userData.currency_symbol
                                    )
                            }
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                        } else if (firebaseUserRequestedServicesData.status == 0) {
                            // request arrived/is running
                            requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.GONE

                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                GarsanixUtils.getString(activity!!, getString(R.string.service_in_progress))

                            val caller_current_time = firebaseUserRequestedServicesData.current_timestamp
                            val caller_c =
                                GarsanixUtils.getDateTimeFromTimestamp(caller_current_time.toString().toLong())
                            // With no pause taken into account, the elapsed time runs from
                            // start_time to current_timestamp. Both values go through the same
                            // parser so that their Date values subtract cleanly. For example, a
                            // start 30 000 ms before current_timestamp shows 00:30.
                            elapsedServiceTime = caller_c.time - callerCurrentTimeStamp1.time

                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - elapsedServiceTime
                            requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                View.VISIBLE

                            requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.llr_timer).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                View.GONE
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                            }
                        } else if (firebaseUserRequestedServicesData.status == 5) {
                            // set paid button
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - timeStampStr
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                            // payment_status is overwritten before it is checked below, so the
                            // branch chosen depends on this assignment and not on the stored
                            // profile value.
                            spProfileData.payment_status = "pending"
                            if (spProfileData.recurring_type == "recurring") {
                                if (spProfileData.payment_status == "paid") {
                                    requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility =
                                        View.GONE
                                    requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                        View.GONE
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                        View.GONE
                                    requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                        View.GONE
                                    if (spProfileData.recurring_type == "recurring") {
                                        if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = "-"
                                        } else {
                                            if (spProfileData.duration == "") {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                    ""
                                            } else {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                    GarsanixUtils.getDuration(
                                                        Math.round(
                                                            spProfileData.duration!!.toDouble()
                                                        ), context!!
                                                    )
                                            }
                                        }
                                        if (spProfileData.paid_amount == "") {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(R.string.dollar_zero, userData.currency_symbol)
                                        } else {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(
                                                    R.string.dollar_zero_value,
                                                    userData.currency_symbol,
                                                    spProfileData.paid_amount
                                                )
                                        }
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                            View.VISIBLE
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                            View.GONE
                                    } else {
                                        if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                GarsanixUtils.getDuration(
                                                    Math.round(
                                                        totalTimeInMiliSeconds.toDouble() / 1000
                                                    ), context!!
                                                )
                                        }
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                            getString(
                                                R.string.dollar_zero, userData.currency_symbol
                                            )
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                            View.GONE
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                            View.GONE
                                    }
                                } else {
                                    requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                        View.GONE
                                    requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                        View.GONE
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE

                                    requireView().findViewById<AppCompatTextView>(R.id.label_awaiting_sp_to_start).visibility = View.GONE

                                    if (spProfileData.recurring_type == "recurring") {

                                        if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = "-"
                                        } else {
                                            if (spProfileData.duration == "") {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                    ""
                                            } else {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                    GarsanixUtils.getDuration(
                                                        Math.round(
                                                            spProfileData.duration!!.toDouble()
                                                        ), context!!
                                                    )
                                            }
                                        }
                                        if (spProfileData.paid_amount == "") {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(R.string.dollar_zero, userData.currency_symbol)
                                        } else {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(
                                                    R.string.dollar_zero_value,
                                                    userData.currency_symbol,
                                                    spProfileData.paid_amount
                                                )
                                        }
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                            View.VISIBLE
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                            View.GONE
                                    } else {
                                        if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                GarsanixUtils.getDuration(
                                                    Math.round(
                                                        totalTimeInMiliSeconds.toDouble() / 1000
                                                    ), context!!
                                                )
                                        }
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                            getString(
                                                R.string.dollar_zero, userData.currency_symbol
                                            )
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                            View.GONE
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                            View.GONE
                                    }
                                    requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                        View.GONE

                                    // showDialog is cleared before the fetch starts, so repeated
                                    // Firebase updates with the same status start the payment
                                    // lookup only once for the life of this fragment.
                                    if (showDialog) {
                                        showDialog = false
                                        if (spProfileData.recurring_type == "recurring") {
                                            // The flag is set before the profile request so the
                                            // profile response can continue on to the payment call
                                            // for recurring requests.
                                            callGetPaymentWS = true
                                            doGetProviderProfile()
                                        } else {

                                            callGetPaymentSummary()
                                        }
                                    }
                                }
                            }
                        } else if (firebaseUserRequestedServicesData.status == 6) {
                            requireView().findViewById<AppCompatTextView>(R.id.label_awaiting_sp_to_start).visibility =
                                View.VISIBLE
                            // tv_duration is compared with "" instead of using isEmpty, with the
                            // same effect. Non-empty text forces spProfileData.duration, which
                            // throws if it is null.
                            if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString() == "") {
                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = "-"
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                    GarsanixUtils.getDuration(
                                        Math.round(
                                            spProfileData.duration!!.toDouble()
                                        ), context!!
                                    )
                            }
                            if (spProfileData.paid_amount == "") {
                                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                    getString(R.string.dollar_zero, userData.currency_symbol)
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                    getString(
                                        R.string.dollar_zero_value,
                                        userData.currency_symbol,
                                        spProfileData.paid_amount
                                    )
                            }
                            requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                    View.GONE
                            }
                            // In this state the timer row is hidden, even though the started
                            // section stays visible.
                            requireView().findViewById<LinearLayout>(R.id.llr_timer).visibility = View.GONE
                        }
                    } else {
                        // A request without a positive start_time has not started yet, so only the
                        // not-accepted section is shown.
                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                            View.VISIBLE
                    }

                    // The progress bar is hidden after any snapshot that has a value, whichever
                    // status branch ran.
                    requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE

                } else {
                    requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                }
            }

        }

        // Cancellation is ignored, so a denied or failed read leaves the progress bar showing.
        override fun onCancelled(databaseError: DatabaseError) {
        }

    }

    private val currentTimeStampValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null) {
                // The server timestamp is read as a Long. A value of any other type throws
                // ClassCastException here.
                currentServerTimestamp = dataSnapshot.value as Long
                // Removing the listener before adding it again keeps a single active registration
                // on the request node, since every timestamp update would otherwise add another
                // copy and multiply callbacks.
                FirebaseHelper.getRequestIdListener(requestId).removeEventListener(
                    requestIdValueEventListner
                )
                // Request updates are subscribed only after a server timestamp has arrived, so
                // currentServerTimestamp is set before the first request snapshot is handled.
                FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(
                    requestIdValueEventListner
                )
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    /**
     * This listener only records the server time for start and end actions. Unlike the listener
     * above, it does not re-subscribe to the request node.
     */
    internal val currentTimeStampValueEventListnerForStartOrEndService = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null) {
                currentServerTimestamp = dataSnapshot.value as Long
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

}
