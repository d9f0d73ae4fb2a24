/*
 * Shows, from the customer side, a request that a provider is working on: accepting its start or
 * end, watching elapsed time and paying. onViewCreated loads the provider profile, and the first
 * successful response runs setupUI. setupUI stores requestId and calls doValueEventForTimer, which
 * writes and reads back a Firebase server timestamp before attaching requestIdValueEventListner.
 * That listener's status branches set the chronometer and switch panels on each change to the
 * request node. Buttons post status updates to updatetaskstatus and rewrite the node on success.
 * Payment runs through PaymentDetailsDialog into a card screen, a saved-card confirm or PayPal,
 * with history_id variants for recurring requests.
 */
package com.garsanix.user.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.customDialogs.PaymentDetailsDialog
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.PaymentDetailsModel
import com.garsanix.user.models.PaypalModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SPProfileModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.AppConstants
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.GlobalBus
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_service_in_progress.*
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException

// Shows a running service request and updates the screen from the Firebase request data.
@Suppress("DEPRECATION")
class AfterStartWorkFragment : Fragment() {
    /**
     * Request code passed to startActivityForResult when PaymentActivity is launched;
     * onActivityResult compares against it to send the returned Intent to paymentConfirmed instead
     * of the other result branches.
     */
    private val PAYPAL_REQUEST_CODE = 123

    /**
     * Last status number read from the Firebase request node, and -1 until the first snapshot with
     * a start time arrives. The reject button reads it to choose between rejecting a start (-1)
     * and rejecting an end (3). doRejectEndRequest uses 1 to decide which model to write back.
     */
    internal var serviceStatus = -1
    /**
     * Full name built in setupUI; the status-3 branch puts it in front of the end_by text.
     * providerFirstName below is the only name handed to the map and review screens.
     */
    private var providerName: String = ""
    private var providerFirstName: String = ""
    /**
     * One-shot flag. It is set to true just before doGetProviderProfile so that the profile
     * response also fetches the recurring payment summary. It is cleared right after that fetch
     * starts, so ordinary profile reloads do not reopen the payment dialog.
     */
    private var callGetPaymentWS = false
    private var callCostDetailWS = 0
    /**
     * Guards setupUI so that it runs for the first successful profile response only. Later reloads
     * (pay-now, status 5, after recurring payments) refresh spProfileData without rebuilding the
     * header or calling doValueEventForTimer again from there.
     */
    private var callSetUpMethod = 0
    /**
     * Keys every Firebase path and request-level API call in this class. It stays 0 until setupUI
     * copies request_id from the profile.
     */
    internal var requestId: Int = 0
    /**
     * Lets the status-5 branch open the payment summary by itself at most once per fragment
     * instance, even though the listener fires on every change to the node.
     */
    private var showDialog: Boolean = true
    private var categoryId: Int = 0
    private var providerId: Int = 0
    private lateinit var paymentDetailsDialog: PaymentDetailsDialog
    /**
     * Category label taken from the cat_name_sp argument, or from cat_name when that argument is
     * absent. setupUI shows it instead of categoryName when the selected language is "es" and it
     * is not empty.
     */
    private var categoryNameInSp = ""
    private var categoryName: String = ""
    private var companyName: String = ""
    private var companyId: Int = 0
    /**
     * Built in onViewCreated. The same instance is given to PayPalService and to every
     * PaymentActivity launch, so both use one environment and client id.
     */
    private var payPalConfig: PayPalConfiguration? = null
    /**
     * Built in setupUI from country_code and phone, with a plus sign added when missing. The phone
     * icon hands it to the dialer.
     */
    private var phoneWithCountryCode: String = ""
    /**
     * Logged-in user read once in onViewCreated. It supplies currency_symbol for every amount
     * label, stripe_cust_id to choose the card path and promocode_id for the PayPal payout calls.
     */
    private lateinit var userData: SignUpModelData

    /**
     * Last successful provider profile. The Firebase listener, pay-now and the payment flows read
     * it, so any of them running before the first successful profile response would hit an
     * uninitialized lateinit property and throw.
     */
    internal lateinit var spProfileData: SPProfileData
    /**
     * Amount and tip saved when PayPal is chosen. After PaymentActivity returns, paymentConfirmed
     * only has the Intent, so it takes the tip from finalTip.
     */
    private var paypalAmount: Float = 0f
    private var finalTip: Float = 0f
    /**
     * Debounce mark for pay-now. A click acts only if at least 1000 ms have passed since the
     * previous click, and the mark is updated on every click, even ignored ones. Example: a click
     * at 5000 acts; one at 5600 is ignored and moves the mark; one at 6400 is ignored too, because
     * only 800 ms have passed.
     */
    private var mLastClickTime: Long = 0
    /**
     * Start, resume and elapsed values in milliseconds. The first two are read from the node and
     * written back unchanged when accept-end, reject-end or a recurring payment rewrites it.
     * elapsedServiceTime is recomputed only in the status-0 and status-2 branches.
     */
    private var serviceStartTime: Long = 0
    private var serviceResumeTime: Long = 0
    private var elapsedServiceTime: Long = 0
    /**
     * Server time read back by the timestamp listeners. It is sent as starttime or endtime by the
     * accept calls and passed on to AddCardAndPayFragment. It is 0 until a read has completed.
     */
    internal var currentServerTimestamp: Long = 0
    /**
     * PayPal confirmation parsed by paymentConfirmed. Its response id is sent to the payout
     * endpoints; when no model exists, null is sent instead.
     */
    private var paypalPaymentModel: PaypalModel? = null

    /**
     * total_time from the node in milliseconds. For non-recurring requests it is divided by 1000
     * to get the shown duration, and it is written back when the node is rewritten.
     */
    private var totalTimeInMiliSeconds: Long = 0
    internal var paymentMethod: Int = 0
    private var previousWorkAddress: String? = ""
    private var ratingString: String = ""
    private var reviewString: String = ""
    private var rechargeAmount: Float = 0f
    private var serviceTaxRate: Double = 0.0
    private var boossterTipRate: Double = 0.0
    private var providerAmount: Double = 0.0
    private var serviceDescription: String = ""

    /**
     * Runs on each change to the request node. It stores the status and, when a positive
     * start_time exists, fills the start time and picks one status branch to set the chronometer
     * and panel visibility. Without a start time only the not-accepted panel is shown. Every
     * branch reads spProfileData.
     */
    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                // requireView and getString need an attached fragment, and a snapshot can arrive
                // after detachment but before onPause removes the listener.
                if (!isAdded) return
                if (dataSnapshot.value != null) {
                    // A snapshot that cannot be mapped to the model returns here, before the
                    // progress bar below is hidden.
                    val firebaseUserRequestedServicesData =
                        dataSnapshot.getValue(FirebaseRequestModel::class.java) ?: return

                    val start_time = firebaseUserRequestedServicesData.start_time

                    serviceStatus = firebaseUserRequestedServicesData.status

                    // hasChild is tested first, so a node without start_time never reaches the
                    // parse. A start_time of 0 fails the second test and takes the else branch,
                    // which shows only the not-accepted panel.
                    if (dataSnapshot.hasChild("start_time") && start_time.toString()
                            .toDouble() > 0.0
                    ) {
                        // start_time, total_time and resume_time are converted through toString
                        // because the model's field types are not fixed here. A null field turns
                        // into the text "null" and fails to parse. start_time may be a
                        // floating-point number, so it is read as a double.
                        serviceStartTime = start_time.toString().toDouble().toLong()
                        // Unlike start_time, these two use toLong directly, so they must hold
                        // integral text: "5400000" parses, while "5400000.0" throws
                        // NumberFormatException.
                        totalTimeInMiliSeconds =
                            firebaseUserRequestedServicesData.total_time.toString().toLong()
                        serviceResumeTime =
                            firebaseUserRequestedServicesData.resume_time.toString().toLong()
                        // "hh:mm a" gives a 12-hour clock with a marker, for example 02:05 PM. The
                        // four visibility lines after it are defaults that each status branch
                        // below may override.
                        requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text =
                            GarsanixUtils.getDateTimeFirebase(serviceStartTime, "hh:mm a")
                        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                            View.VISIBLE
                        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                            View.GONE
                        // The same recurring test is repeated in most branches so that the work
                        // history link follows spProfileData even when a branch rewrites the other
                        // panels.
                        if (spProfileData.recurring_type == "recurring") {
                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                View.GONE
                        }
                        // Parsed here from the same start_time, but read only by the status-0
                        // branch as the base for its elapsed time.
                        val startDate =
                            GarsanixUtils.getDateTimeFromTimestamp(start_time.toString().toDouble().toLong())
                        // Raw total_time, used below directly as milliseconds in the chronometer
                        // base arithmetic.
                        val totalTime = firebaseUserRequestedServicesData.total_time

                        // Status -1: the service has a start time but shows only the not-accepted
                        // panel, where the accept and reject buttons live.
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

                            // Setting the base to now minus totalTime and then stopping freezes
                            // the reading at the stored total. Example: totalTime 5,400,000 ms
                            // shows 01:30:00 in the hour, minute and second fields.
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - totalTime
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
                            val resumeTimestamp = firebaseUserRequestedServicesData.resume_time
                            // Both timestamps go through toString and toLong, so they must hold
                            // whole numbers, or the parse throws before the chronometer is
                            // touched.
                            var currentTimestamp = firebaseUserRequestedServicesData.current_timestamp
                            var resumeDate = GarsanixUtils.getDateTimeFromTimestamp(resumeTimestamp.toString().toLong())
                            var currentDate = GarsanixUtils.getDateTimeFromTimestamp(currentTimestamp.toString().toLong())
                            // The elapsed time is the gap between the last resume and the
                            // request's current timestamp, both parsed through
                            // GarsanixUtils.getDateTimeFromTimestamp, so the two values must use the
                            // same unit for the subtraction to be meaningful.
                            elapsedServiceTime = currentDate.time - resumeDate.time
                            // Adds the time worked before the last resume. Example: resume at T,
                            // current timestamp T+600,000 and totalTime 1,800,000 give 2,400,000
                            // ms, so the chronometer starts at 00:40:00 and keeps counting.
                            elapsedServiceTime += totalTime
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - elapsedServiceTime
                            // Status 2 and status 0 are the only branches that start the
                            // chronometer; all the others stop it.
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
                                SystemClock.elapsedRealtime() - totalTime
                            // The paused text is set and then hidden two lines later; what the
                            // user sees is the not-accepted panel, reused for accepting or
                            // rejecting the end, plus the cost panel.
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
                            // Fetches labour and other cost into llr_show_cost. Recurring requests
                            // use the history_id endpoint. This runs again on every snapshot that
                            // still has status 3.
                            if (spProfileData.recurring_type == "recurring") {
                                callCostDetailsForRecurService()
                            } else {
                                GetCostDetails()

                            }
                            // Replaces the "requested by" line that setupUI wrote with the
                            // provider's full name followed by the end_by text.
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
                                SystemClock.elapsedRealtime() - totalTime
                            // Status 4 swaps to the payment pending panel with pay-now visible.
                            // The running panels and the not-accepted panel are hidden.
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

                                // For recurring requests, an empty duration label becomes "-". A
                                // later snapshot with a non-empty label replaces it with the
                                // profile duration, rounded to a whole number before formatting,
                                // for example 90.6 becomes 91.
                                if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = "-"
                                } else if (!spProfileData.duration.isNullOrEmpty()) {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                        GarsanixUtils.getDuration(
                                            Math.round(
                                                spProfileData.duration!!.toDouble()
                                            ), context!!
                                        )
                                }
                                // The profile's paid_amount is compared with an empty string.
                                // Empty gives the currency symbol with a zero amount; anything
                                // else is shown with the symbol through dollar_zero_value.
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
                                // Non-recurring requests derive the duration from
                                // totalTimeInMiliSeconds and set it only while the label is empty,
                                // so the first value sticks. Example: 5,430,400 ms becomes 5430.4,
                                // which rounds to 5430 before getDuration.
                                if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                        GarsanixUtils.getDuration(
                                            Math.round(
                                                totalTimeInMiliSeconds.toDouble() / 1000
                                            ), context!!
                                        )
                                }
                                // Non-recurring requests always show a zero paid amount here,
                                // whatever the profile holds.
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

                            // Status 0: the running view measured from the start time, since no
                            // pause total exists yet.
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                GarsanixUtils.getString(activity!!, getString(R.string.service_in_progress))

                            val currentTimestamp = firebaseUserRequestedServicesData.current_timestamp
                            val currentDate =
                                GarsanixUtils.getDateTimeFromTimestamp(currentTimestamp.toString().toLong())
                            // Example: start at T and current timestamp T+900,000 give an elapsed
                            // time of 900,000 ms, so the chronometer starts at 00:15:00 and counts
                            // up.
                            elapsedServiceTime = currentDate.time - startDate.time

                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - elapsedServiceTime
                            requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                View.VISIBLE

                            requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                View.GONE
                            // Shows the timer row and hides the recurring end button, which status
                            // 6 and the recurring payment callbacks make visible.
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
                                SystemClock.elapsedRealtime() - totalTime
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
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
                                            if (spProfileData.duration.isNullOrEmpty()) {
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
                                    // Status 5 shows the payment pending panel with pay-now and
                                    // hides the running, not-accepted and awaiting-start views.
                                    // The duration and paid amount labels follow the same
                                    // recurring and non-recurring rules as status 4.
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

                                        // Recurring: an empty label gets "-". Otherwise an empty
                                        // profile duration clears the label, and a present one is
                                        // rounded and formatted.
                                        if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = "-"
                                        } else {
                                            if (spProfileData.duration.isNullOrEmpty()) {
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
                                        // Non-recurring: the duration comes from the stored total
                                        // time, set once while the label is empty; the paid amount
                                        // is always zero.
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

                                    // Fires the payment summary only on the first status-5
                                    // snapshot. Recurring requests reload the profile with
                                    // callGetPaymentWS set, so the summary uses a fresh
                                    // history_id; non-recurring ones call the summary directly.
                                    if (showDialog) {
                                        showDialog = false
                                        if (spProfileData.recurring_type == "recurring") {
                                            callGetPaymentWS = true
                                            doGetProviderProfile()
                                        } else {

                                            callGetPaymentSummary()
                                        }
                                    }
                                }
                            }
                        } else if (firebaseUserRequestedServicesData.status == 6) {
                            // Status 6 shows the awaiting label and the recurring end button. It
                            // hides pay-now, the timer row and the accept and reject controls, and
                            // keeps the started panel visible.
                            requireView().findViewById<AppCompatTextView>(R.id.label_awaiting_sp_to_start).visibility =
                                View.VISIBLE
                            // Empty text shows "-"; later updates format the profile's duration
                            // when it has one, and otherwise leave the "-".
                            if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString() == "") {
                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = "-"
                            } else if (!spProfileData.duration.isNullOrEmpty()) {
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
                            // Pay-now is hidden here, and the payment pending panel stays visible
                            // to show duration and paid amount.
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
                            // The timer row is hidden rather than stopped; the chronometer keeps
                            // whatever base an earlier branch gave it.
                            requireView().findViewById<LinearLayout>(R.id.llr_timer).visibility = View.GONE
                        }
                    } else {
                        // No usable start time yet: only the not-accepted panel is shown, and the
                        // chronometer is left untouched.
                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                            View.VISIBLE
                    }

                    // Hides the progress bar that doValueEventForTimer showed. It is reached for
                    // any non-null snapshot that mapped to the model.
                    requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE

                } else {
                    requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                }
            }

        }

        // Empty handler: a cancelled read leaves the progress bar and panels as they were.
        override fun onCancelled(databaseError: DatabaseError) {
        }

    }

    /**
     * Single read of the server timestamp written by doValueEventForTimer. After storing it, the
     * request listener is removed and added again, so repeated calls from onResume and setupUI
     * keep one registration instead of stacking duplicate callbacks.
     */
    private val currentTimeStampValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.value != null) {
                // The cast assumes the database returns the timestamp as a Long; any other value
                // type throws ClassCastException here.
                currentServerTimestamp = dataSnapshot.value as Long
                FirebaseHelper.getRequestIdListener(requestId).removeEventListener(
                    requestIdValueEventListner
                )
                FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(
                    requestIdValueEventListner
                )
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    /**
     * Only refreshes currentServerTimestamp and leaves the request listener alone. It is internal,
     * so code outside the class can attach it before an accept call sends the timestamp.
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

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Registered here and unregistered in onDestroyView, so each view creation pairs with one
        // removal and the bus never sees this fragment registered twice.
        GlobalBus.getBus().register(this)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_service_in_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hides the soft keyboard left open from the previous screen, then tints the toolbar.
        GarsanixUtils.hideKeyboard(context!!, requireView().findViewById<RelativeLayout>(R.id.main_content))
        requireView().findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.color_edf3d2))

        // The live environment with the client id from AppConstants. The service started next is
        // stopped in onDestroyView, so it lives as long as this view.
        payPalConfig = PayPalConfiguration()
                .environment("live")
                .clientId(AppConstants.PAYPAL_CLIENT_ID)

        val intent = Intent(context, PayPalService::class.java)
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
        context!!.startService(intent)

        // initViews runs before the arguments are read, because the labels depend only on
        // resources and the attached activity.
        initViews()

        userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        categoryId = arguments!!.getInt("cat_id")
        if (arguments!!.getString("cat_name") != null)
            categoryName = arguments!!.getString("cat_name")!!

        // With cat_name_sp absent, cat_name must be present, or the !! on the fallback throws
        // NullPointerException.
        if (arguments!!.getString("cat_name_sp") != null)
            categoryNameInSp = arguments!!.getString("cat_name_sp")!!
        else
            categoryNameInSp = arguments!!.getString("cat_name")!!

        // Together with categoryId, this is the key for the profile request and for every screen
        // opened from here.
        providerId = arguments!!.getInt("provider_id")

        // Size the rating bar to the height of the filled star drawable
        val d = ContextCompat.getDrawable(context!!, R.drawable.rating_profile_filled)
        val h = d?.intrinsicHeight
        val rb_rating = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
        val params = rb_rating.layoutParams
        // The rating bar height is set to the intrinsic height of the filled star drawable. If the
        // drawable cannot be loaded, h is null and the !! throws.
        params.height = h!!


        // The chronometer's own text is prefixed with "00:". The tick listener below writes
        // separate hour, minute and second fields computed from the base.
        requireView().findViewById<Chronometer>(R.id.cm_timer).format = "00:%s"
        requireView().findViewById<Chronometer>(R.id.cm_timer)
                .setOnChronometerTickListener { chronometer ->
                    val elapsedMillis = SystemClock.elapsedRealtime() - chronometer.base
                    val hours = String.format("%02d", TimeUnit.MILLISECONDS.toHours(elapsedMillis))
                    val minutes = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis)))
                    val seconds = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)))

                    requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_hours).text = hours
                    requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_minutes).text = minutes
                    requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_seconds).text = seconds
                }


        // Adds, and does not replace, WorkHistoryFragment on frameContainer with a back stack
        // entry, so back returns to this screen. It passes only requestId.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setOnClickListener {
            val workHistoryFragment = WorkHistoryFragment()
            val bundle = Bundle()
            bundle.putInt("request_id", requestId)
            workHistoryFragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.let {
                it.addToBackStack(null)
                it.add(R.id.frameContainer, workHistoryFragment).commit()
            }
        }

        // Recurring requests first reload the profile with callGetPaymentWS set so the summary
        // uses the current history_id; non-recurring ones open the summary directly.
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).setOnClickListener{
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000){
                if(spProfileData.recurring_type == "recurring"){
                    callGetPaymentWS = true
                    doGetProviderProfile()


                }else{
                    callGetPaymentSummary()
                }
            }
            mLastClickTime = SystemClock.elapsedRealtime()
        }

        // Opens the mover map with category, provider and first name. The icon is made visible
        // only for the Movers category in setupUI and doAcceptStartRequest.
        requireView().findViewById<AppCompatImageButton>(R.id.ib_map).setOnClickListener {
            val trackMoverFrag = TrackMoverMapFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            trackMoverFrag.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.let {
                it.addToBackStack(null)
                it.add(R.id.frameContainer, trackMoverFrag).commit()
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
            startActivity(intent)

        }

        // Review screen arguments; company_id is passed as a String here while the other ids are
        // ints.
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener {
            val reviewFrag = ReviewFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            bundle.putString("company_id",companyId.toString())
            bundle.putString("company_name",companyName)
            reviewFrag.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.let {
                it.addToBackStack(null)
                it.add(R.id.frameContainer, reviewFrag).commit()
            }
        }

        // Chat needs only the provider id.
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener {
            val chatFragment = ChatFragment()
            val bundle = Bundle()
            bundle.putInt("provider_id", providerId)
            chatFragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.let {
                it.addToBackStack(null)
                it.add(R.id.frameContainer, chatFragment).commit()
            }
        }

        // Accepting is handled by a separate listener object that receives this fragment; that is
        // why the accept methods and the timestamp fields are internal.
        requireView().findViewById<AppCompatTextView>(R.id.tv_accept).setOnClickListener(SetTimestampClickListener(this@AfterStartWorkFragment))

        // Reject acts only for status -1 (start) and 3 (end); other statuses make the button a
        // no-op.
        requireView().findViewById<AppCompatTextView>(R.id.tv_reject).setOnClickListener {
            if (serviceStatus == -1) {
                doRejectStartRequest()
            } else if (serviceStatus == 3) {
                doRejectEndRequest()
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.btn_end_recurring_service).setOnClickListener{
            callFinalEndRecurringService()
        }

        // Starts the load chain: profile, then setupUI, then the timestamp write and the Firebase
        // listener.
        doGetProviderProfile()
    }

    /**
     * Sets the localized labels through getString with the activity. The message subscriber calls
     * it again on a refresh_language event. It uses view!!, so it must run after onCreateView has
     * returned a view.
     */
    private fun initViews() {
        view!!.findViewById<AppCompatTextView>(R.id.txt_service_req_detail).text =
            GarsanixUtils.getString(activity!!, getString(R.string.Service_Request_Details))
        val workHistory = GarsanixUtils.getString(activity!!, getString(R.string.work_history))
        view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).movementMethod = LinkMovementMethod.getInstance()
        // SPANNABLE makes the stored text mutable so the cast to Spannable below holds.
        view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).setText(workHistory, TextView.BufferType.SPANNABLE)
        // Underline the whole work history label
        (view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).text as Spannable).setSpan(
            UnderlineSpan(), workHistory.indexOf(workHistory), workHistory.indexOf(
                workHistory
            ) + workHistory.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // indexOf of a string in itself is always 0, so the span covers the whole label; for a
        // 12-character label it spans 0 to 12.
        view!!.findViewById<AppCompatTextView>(R.id.txt_start_date).text =
            GarsanixUtils.getString(activity!!, getString(R.string.start_date))
        view!!.findViewById<AppCompatTextView>(R.id.txt_start_time).text =
            GarsanixUtils.getString(activity!!, getString(R.string.start_time))
        view!!.findViewById<AppCompatTextView>(R.id.txt_recurring_service_start_date).text =
            GarsanixUtils.getString(activity!!, getString(R.string.recurring_service_start_date))
        view!!.findViewById<AppCompatTextView>(R.id.txt_duration).text =
            GarsanixUtils.getString(activity!!, getString(R.string.duration))
        view!!.findViewById<AppCompatTextView>(R.id.txt_paid_amount).text =
            GarsanixUtils.getString(activity!!, getString(R.string.paid_amount))
        view!!.findViewById<AppCompatTextView>(R.id.txt_work_duration).text =
            GarsanixUtils.getString(activity!!, getString(R.string.work_duration))
        view!!.findViewById<AppCompatTextView>(R.id.tv_accept).text =
            GarsanixUtils.getString(activity!!, getString(R.string.accept))
        view!!.findViewById<AppCompatTextView>(R.id.tv_reject).text =
            GarsanixUtils.getString(activity!!, getString(R.string.reject))
        view!!.findViewById<AppCompatButton>(R.id.bt_paynow).text =
            GarsanixUtils.getString(activity!!, getString(R.string.pay_now))
    }

    /**
     * Sends in_progress with starttime set to currentServerTimestamp, which is 0 if no server time
     * has been read yet. On status 200 it writes a fresh request node and, for Movers, shows the
     * map button. A non-200 status shows the server message.
     */
    internal fun doAcceptStartRequest() {
        activity ?: return
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            acceptStartRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!isAdded) return@subscribe
                    if (it != null) {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()

                            // ServerValue.TIMESTAMP is filled in by Firebase with server time on
                            // write, so both timestamp fields share the server clock instead of
                            // the device clock. The listener then redraws from the new node.
                            FirebaseHelper.addRequestModel(
                                requestId,
                                FirebaseRequestModel(
                                    ServerValue.TIMESTAMP,
                                    ServerValue.TIMESTAMP,
                                    0,
                                    0L,
                                    0L,
                                    0
                                )
                            )
                            // Compared against the localized Movers string, so categoryName must
                            // hold text in the same language as the current resources.
                            if (categoryName == getString(R.string.Movers)) {
                                view!!.findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                            }
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, activity)
                        }
                    }
                }, {
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", it.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(activity!!, getString(
                            R.string.something_went_wrong)),
                        activity
                    )
                })
        } else
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
    }

    /**
     * Sends started_rejected. On 200 it updates the node through markAsAcceptedRequestNode and
     * leaves for ProfileDetailsFragment, which pops this screen.
     */
    private fun doRejectStartRequest() {

        activity ?: return
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            rejectStartRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!isAdded) return@subscribe
                    if (it != null) {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            FirebaseHelper.markAsAcceptedRequestNode(
                               requestId
                            )
                            openProfileDetailsFragment()
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, activity)
                        }
                    }
                },  {
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", it.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(activity!!, getString(
                            R.string.something_went_wrong)),
                        activity
                    )
                })
        } else
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
    }

    internal fun doAcceptEndRequest() {

        // The try covers only the work done during this call, such as building and subscribing;
        // the response handlers run later on the main thread, outside it.
        try {
            if (Connectivity.isConnected(activity)) {
                GarsanixUtils.showProgressDialog(activity!!, true)
                acceptEndRequest()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (!isAdded) return@subscribe
                        if (it != null) {
                            if (it.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // Rewrites the node with the stored start time and total time so
                                // the listener moves to the payment layout. It then opens the
                                // payment summary and asks other screens to refresh their upcoming
                                // request lists.
                                FirebaseHelper.addRequestModel(
                                    requestId,
                                    FirebaseRequestModel(
                                        0,
                                        serviceStartTime,
                                        0,
                                        0L,
                                        totalTimeInMiliSeconds,
                                        4
                                    )
                                )

                                callGetPaymentSummary()


                                val data = Events.FragmentActivityMessage("refresh_upcoming_requests")
                                GlobalBus.getBus().post(data)

                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(it.message, activity)
                            }
                        }
                    },  {
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", it.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(activity!!, getString(
                                R.string.something_went_wrong)),
                            activity
                        )
                    })
            } else
                GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * getPaymentSummary switches the panels to the payment view while building the request, so the
     * switch happens before any response. On 200 the amounts and coupon fields open the payment
     * dialog.
     */
    private fun callGetPaymentSummary() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            getPaymentSummary().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ paymentDetailsModel: PaymentDetailsModel? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        if (paymentDetailsModel != null) {

                            if (paymentDetailsModel.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // Amounts are turned into strings here; showPaymentDialog strips
                                // commas from the service price only, so "1,250.00" becomes
                                // "1250.00".
                                showPaymentDialog(paymentDetailsModel.data.labour_amount.toString(), paymentDetailsModel.data.other_amount.toString(), paymentDetailsModel.data.promocode, paymentDetailsModel.data.promocode_type, paymentDetailsModel.data.promocode_value, paymentDetailsModel.data.description)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(paymentDetailsModel.message, this.activity)
                            }
                        }
                    }) { throwable: Throwable? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), this.activity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.err_network_response)), this.activity)
        }
    }

    /**
     * Same flow as callGetPaymentSummary, but the request is scoped to spProfileData.history_id,
     * so spProfileData must already hold the current recurring entry.
     */
    private fun callGetPaySummForRecurService() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            getPaySummaryForRecurring().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ paymentDetailsModel: PaymentDetailsModel? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        if (paymentDetailsModel != null) {

                            if (paymentDetailsModel.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                showPaymentDialog(paymentDetailsModel.data.labour_amount.toString(), paymentDetailsModel.data.other_amount.toString(), paymentDetailsModel.data.promocode, paymentDetailsModel.data.promocode_type, paymentDetailsModel.data.promocode_value, paymentDetailsModel.data.description)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(paymentDetailsModel.message, this.activity)
                            }
                        }
                    }) { throwable: Throwable? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), this.activity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.err_network_response)), this.activity)
        }
    }

    /**
     * The visibility changes happen while the Observable is built on the calling thread, before
     * the request runs.
     */
    private fun getPaySummaryForRecurring(): Observable<PaymentDetailsModel> {
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
        return APIServices().apiInterface.getpaymentsummaryForRecurring(requestId.toString(), spProfileData.history_id)
    }

    /**
     * Sends in_progress to undo an end request. On 200 it rewrites the node: when there is a
     * resume time, or the status is not 1, the model carries server timestamps in its first and
     * third positions and ends in 2. Only a status of 1 with no resume time writes 0 there and
     * ends in 1.
     */
    private fun doRejectEndRequest() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            rejectEndRequest().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ commonModel: CommonModel? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        if (commonModel != null) {

                            if (commonModel.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // Example: serviceResumeTime 0 and serviceStatus 1 take the middle
                                // branch; serviceResumeTime 0 and serviceStatus 3 take the last
                                // one, which writes the same model as the first.
                                if (serviceResumeTime > 0) {
                                    val firebaseModel = FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime, ServerValue.TIMESTAMP,
                                            0, totalTimeInMiliSeconds, 2)
                                    FirebaseHelper.addRequestModel(requestId, firebaseModel)
                                } else if (serviceStatus == 1) {
                                    val firebaseModel = FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime, 0,
                                            0, totalTimeInMiliSeconds, 1)
                                    FirebaseHelper.addRequestModel(requestId, firebaseModel)
                                } else {
                                    val firebaseModel = FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime, ServerValue.TIMESTAMP,
                                            0, totalTimeInMiliSeconds, 2)
                                    FirebaseHelper.addRequestModel(requestId, firebaseModel)
                                }
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(commonModel.message, this.activity)
                            }
                        }
                    }) { throwable: Throwable? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), this.activity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.err_network_response)), this.activity)
        }
    }

    /**
     * Shared by onViewCreated, pay-now, status 5, setupUI and the recurring payment callbacks. On
     * 200 it stores spProfileData first, because the recurring summary call reads history_id from
     * it. It then updates the work history link and runs setupUI only once.
     */
    private fun doGetProviderProfile() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            providerProfile().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ spProfileModel: SPProfileModel? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        if (spProfileModel != null) {

                            if (spProfileModel.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                spProfileData = spProfileModel.data
                                if (callGetPaymentWS) {
                                    callGetPaySummForRecurService()
                                    callGetPaymentWS = false
                                }
                                if (spProfileData.recurring_type == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }
                                if (callSetUpMethod == 0) {
                                    callSetUpMethod = 1
                                    setupUI(spProfileModel.data)
                                }
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(spProfileModel.message, this.activity)
                            }
                        }
                    }) { throwable: Throwable? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), this.activity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.err_network_response)), this.activity)
        }
    }

    /**
     * Copies request and company ids. It keeps the argument category name unless a provider
     * category matches categoryId, where the first match wins. It then fills the header, dates,
     * rating and availability, and picks an initial layout by comparing data.status with localized
     * status strings.
     */
    private fun setupUI(data: SPProfileData) {
        requestId = data.request_id
        companyId = data.company_id
        companyName = data.company_name
        for (spData in data.spcategories) {
            if (spData.category_id == categoryId) {
                this.categoryName = spData.category_name
                break
            }
        }

        if (data.recurring_type == "recurring") {
            llr_recurring_service_start_date.visibility = View.VISIBLE
            llr_one_time_service_time.visibility = View.GONE
            // starttime, when present, is formatted with getDateTimeFirebase; otherwise datetime
            // goes through getDateFromTimestamp. Either must hold digits, since toLong throws on
            // other text.
            if (data.starttime.isNotEmpty())
                txt_recurring_date.text = GarsanixUtils.getDateTimeFirebase(data.starttime.toLong(), "MMM dd, yyyy")
            else
                txt_recurring_date.text = GarsanixUtils.getDateFromTimestamp(data.datetime.toLong(), "MMM dd, yyyy")

        } else {
            llr_recurring_service_start_date.visibility = View.GONE
            llr_one_time_service_time.visibility = View.VISIBLE
        }

        if (data.company_name != "") {
            txt_company_name.visibility = View.VISIBLE
            txt_company_name.text = data.company_name
        } else
            txt_company_name.visibility = View.GONE
        if (categoryName.isEmpty()) {
            tv_cat_name.visibility = View.GONE
        }
        phoneWithCountryCode =
            data.country_code.toString() + " " + data.phone.toString()
        // The plus sign is prefixed only when absent anywhere in the string: country code "44"
        // becomes "+44 " followed by the phone, and "+44" is left as is.
        if (!phoneWithCountryCode.contains(getString(R.string.plus))) {
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        }
        sdv_sp_profile.setImageURI(data.profile_image)
        txt_user_name.text = getString(R.string.fullname, data.first_name, data.last_name)
        providerName = getString(R.string.fullname, data.first_name, data.last_name)
        providerFirstName = data.first_name
        toolbar_title.text = getString(R.string.fullname, data.first_name, data.last_name)
        rating_bar_reviews.rating = data.average_rating.toFloat()
        // More than 5 reviews shows a rounded count with plus_reviews; exactly 1 uses the singular
        // string; 0 and 2 to 5 use the plural.
        if (data.total_reviews > 5)
            txt_rating_reviews.text = getString(R.string.plus_reviews, GarsanixUtils.roundUp5(data.total_reviews.toDouble()).toString())
        else if (data.total_reviews == 1)
            txt_rating_reviews.text = getString(R.string.x_review, data.total_reviews.toString())
        else
            txt_rating_reviews.text = getString(R.string.x_reviews, data.total_reviews.toString())

        val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        val ratePerHour = data.rate.toString()
        tv_rate.text = getString(R.string.rate_per_hour, user.currency_symbol, ratePerHour)
        if (data.starttime.isNotEmpty()) {
            tv_start_date.text = GarsanixUtils.getDateTimeFirebase(data.starttime.toLong(), "MMM dd, yyyy")
            tv_start_time.text = GarsanixUtils.getDateTimeFirebase(data.starttime.toLong(), "hh:mm a")
        } else {
            tv_start_date.text = GarsanixUtils.getDateFromTimestamp(data.datetime.toLong(), "MMM dd, yyyy")
            tv_start_time.text = GarsanixUtils.getDateFromTimestamp(data.datetime.toLong(), "hh:mm a")
        }
        // categoryNameInSp wins only when the selected language is "es" and it is not empty; every
        // other case shows categoryName.
        if (GarsanixApplication.selectedLang == "es") {
            if (categoryNameInSp != "") {
                tv_cat_name.text = categoryNameInSp
            } else {
                tv_cat_name.text = categoryName
            }
        } else {
            tv_cat_name.text = categoryName
        }
        tv_requested.text = data.first_name + " " + data.last_name + " " + GarsanixUtils.getString(activity!!, getString(R.string.requested_by))
        llr_show_cost.visibility = View.GONE
        // data.status is compared with localized string resources, so a status text that matches
        // none of them changes nothing here. Every case except end_accepted calls
        // doValueEventForTimer to attach the Firebase listener.
        when (data.status) {
            getString(R.string.started_not_accepted) -> {
                ll_service_started.visibility = View.GONE
                txt_req_accept.visibility = View.GONE
                ib_map.visibility = View.GONE
                doValueEventForTimer()
            }
            getString(R.string.in_progress) -> {
                ll_service_started.visibility = View.GONE
                txt_req_accept.visibility = View.GONE
                if (this.categoryName == getString(R.string.Movers))
                    ib_map.visibility = View.VISIBLE
                doValueEventForTimer()
            }
            getString(R.string.pause) -> {
                data.duration.toDouble()
                // The duration is rounded to a whole number before getDuration: 90.4 becomes 90.
                tv_duration.text = GarsanixUtils.getDuration(Math.round(data.duration.toDouble()), context!!)
                ll_service_started.visibility = View.GONE
                txt_req_accept.visibility = View.GONE
                if (this.categoryName == getString(R.string.Movers))
                    ib_map.visibility = View.VISIBLE
                doValueEventForTimer()
            }
            getString(R.string.end_not_accepted) -> {
                llr_show_cost.visibility = View.VISIBLE
                ll_service_started.visibility = View.GONE
                if (this.categoryName == getString(R.string.Movers))
                    ib_map.visibility = View.VISIBLE
                txt_req_accept.visibility = View.GONE
                tv_requested.text =
                    data.first_name + " " + data.last_name + " " + GarsanixUtils.getString(activity!!, getString(R.string.end_by))
                // spProfileData here is the same object as data, since doGetProviderProfile stores
                // it before calling setupUI.
                if (spProfileData.recurring_type == "recurring")
                    callCostDetailsForRecurService()
                else
                    GetCostDetails()
                doValueEventForTimer()
            }
            getString(R.string.end_accepted) -> {
                // A pending payment shows the duration and a zero paid amount, then opens the
                // summary. The recurring reload does not loop, because callSetUpMethod is already
                // 1. Otherwise, a review_submitted equal to the no string opens
                // AfterPaymentFragment.
                if (data.payment_status == getString(R.string.pending)) {
                    tv_duration.text = GarsanixUtils.getDuration(Math.round(data.duration.toDouble()), context!!)
                    tv_paid_amount.text = getString(R.string.dollar_zero, user.currency_symbol)
                    if (spProfileData.recurring_type == "recurring") {
                        callGetPaymentWS = true
                        doGetProviderProfile()
                    } else {
                        callGetPaymentSummary()
                    }
                } else if (data.review_submitted == getString(R.string.no))
                    openAfterPayment()
            }
        }
        // is_available picks the status dot drawable for 0, 1 and 2; any other value leaves the
        // background unchanged. toInt throws on non-numeric text.
        when (data.is_available.toInt()) {
            0 -> {
                iv_sp_status.setBackgroundResource(R.drawable.grey_circle)
            }
            1 -> {
                iv_sp_status.setBackgroundResource(R.drawable.online_user)
            }
            2 -> {
                iv_sp_status.setBackgroundResource(R.drawable.circle_red)
            }
        }
    }

    /**
     * Pops the top back stack entry and adds AfterPaymentFragment with its own entry. request_id
     * is passed as a String here, while other screens get an Int.
     */
    private fun openAfterPayment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())
        val afterPaymentFragment = AfterPaymentFragment()
        afterPaymentFragment.arguments = bundle
        if (activity?.supportFragmentManager != null)
            activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer, afterPaymentFragment)
                ?.addToBackStack(null)
                ?.commit()
    }

    // Writes the server timestamp for this request, then reads it back once
    private fun doValueEventForTimer() {
        // Shows the progress bar that the request listener hides, and hides the started panel
        // until the first snapshot is drawn. The completion callback ignores its error, so the
        // read-back runs even if the write failed.
        view!!.findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        FirebaseHelper.getCurrentTimeStamp(requestId)
                .setValue(ServerValue.TIMESTAMP, DatabaseReference.CompletionListener { _: DatabaseError?, _: DatabaseReference ->
                    FirebaseHelper.getCurrentTimeStamp(requestId)
                            .addListenerForSingleValueEvent(currentTimeStampValueEventListner)
                })
    }

    /**
     * Profile lookup keyed by provider and category id, both sent as strings.
     */
    private fun providerProfile(): Observable<SPProfileModel> {
        val map = HashMap<String, String>()
        map["sp_user_id"] = providerId.toString()
        map["cat_id"] = categoryId.toString()
        return APIServices().apiInterface.getSPProfile(map)
    }

    /**
     * Uses the server time last read, so the start recorded on the server matches the Firebase
     * clock.
     */
    private fun acceptStartRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.in_progress)
        map["starttime"] = currentServerTimestamp.toString()
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Sends only the started_rejected status and the request id.
     */
    private fun rejectStartRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.started_rejected)
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Mirrors acceptStartRequest, sending end_accepted and endtime from the same stored server
     * time.
     */
    private fun acceptEndRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.end_accepted)
        map["endtime"] = currentServerTimestamp.toString()
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Same endpoint as getCostDetails, but it also switches the panels to the payment view while
     * the Observable is built.
     */
    private fun getPaymentSummary(): Observable<PaymentDetailsModel> {
        view!!.findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
        view!!.findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
        return APIServices().apiInterface.getpaymentsummary(requestId.toString())
    }

    /**
     * Sends the same in_progress status as acceptStartRequest, but without a starttime.
     */
    private fun rejectEndRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.in_progress)
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Tears down what onCreateView and onViewCreated set up: the request listener, the bus
     * registration and the PayPal service. context!! requires the fragment to still be attached
     * here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        GlobalBus.bus.unregister(this)
        context!!.stopService(Intent(context, PayPalService::class.java))
    }

    /**
     * The request listener is live only between onResume and onPause. onResume reattaches it
     * through doValueEventForTimer.
     */
    override fun onPause() {
        super.onPause()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    override fun onResume() {
        super.onResume()
        // Each resume writes and reads a new server timestamp, then reattaches the request
        // listener, so the timer is rebuilt from fresh server time after the app returns.
        callCostDetailWS = 0
        doValueEventForTimer()
    }

    /**
     * EventBus subscriber. Only the refresh_language message relabels the views; other messages,
     * including the refresh_upcoming_requests that this fragment posts itself, are ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language))
            initViews()
    }


    /**
     * Builds a new PaymentDetailsDialog on every call; the two branches pass identical arguments.
     * couponOffValue must parse as a float or toFloat throws. The callbacks route card and PayPal
     * choices.
     */
    private fun showPaymentDialog(servicePrice: String, otherCharges: String, couponCode: String, couponOffType: String, couponOffValue: String, paymentDescription: String) {
        if (spProfileData.description == null) {
            paymentDetailsDialog = PaymentDetailsDialog(
                    activity!!,
                    context!!,
                    servicePrice.replace(",", ""),
                    otherCharges,
                    0.0f,
                    couponCode,
                    couponOffType,
                    couponOffValue.toFloat(),
                    "",
                    "",
                    0.0f,
                    false,spProfileData.recurring_type, true,paymentDescription,0.0)
        } else {
            paymentDetailsDialog = PaymentDetailsDialog(
                    activity!!,
                    context!!,
                    servicePrice.replace(",", ""),
                    otherCharges,
                    0.0f,
                    couponCode,
                    couponOffType,
                    couponOffValue.toFloat(),
                    "",
                    "",
                    0.0f,
                    false,spProfileData.recurring_type, true,paymentDescription,0.0)
        }
        // Checks the dialog instance built just above.
        if (!paymentDetailsDialog.isDialogShow())
            paymentDetailsDialog.showDialog()

        paymentDetailsDialog.setOnItemClick(object : PaymentDetailsDialog.OnItemClick {
            override fun buttonClick(finalAmount: String, tip: String, paymentDescription: String) {
                // Without a saved customer id the user goes to AddCardAndPayFragment; with one,
                // the payment is confirmed directly, the recurring variant sending only the tip.
                if (userData.stripe_cust_id.isEmpty()) {
                    if ( spProfileData.recurring_type == "recurring")
                        openAddCardAndPayFragment(finalAmount.toFloat(), tip.toFloat(),"recurring",paymentDescription)
                    else
                        openAddCardAndPayFragment(finalAmount.toFloat(), tip.toFloat(),"non_recurring",paymentDescription)
                } else {
                    if ( spProfileData.recurring_type == "recurring")
                        callConfirmPaymentForRecurring(tip.toFloat())
                    else
                        callConfirmPayment(finalAmount.toFloat(), tip.toFloat())
                }
            }

            override fun callPaypalPaymentClick(finalAmount: String, tip: String, paymentDescription: String) {
                // The float copies serve the zero test and the stored tip. BigDecimal is built
                // from the original string, so "150.50" stays exactly 150.50 in the PayPal
                // payment.
                paypalAmount = finalAmount.toFloat()
                finalTip = tip.toFloat()
                // A zero total skips PaymentActivity and calls the payout endpoint with just the
                // tip. Any type other than "non_recurring" takes the recurring path.
                if(paypalAmount!=0.0f) {
                    val payPalPayment = PayPalPayment(BigDecimal(finalAmount), "MXN", "Service Request", PayPalPayment.PAYMENT_INTENT_SALE)
                    val intent = Intent(context, PaymentActivity::class.java)
                    intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
                    intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment)
                    startActivityForResult(intent, PAYPAL_REQUEST_CODE)
                }
                else {
                    if (spProfileData.recurring_type == "non_recurring")
                        callPaypalPaymentApiForNonRecurring(tip.toFloat())
                    else
                        callPaypalPaymentApiRecurring(tip.toFloat())
                }
            }
        })
    }
    /**
     * On 200 it shows a non-recurring success alert, whose OK button opens AfterPaymentFragment.
     * Unlike the recurring variant, it leaves the Firebase node unchanged.
     */
    private fun callPaypalPaymentApiForNonRecurring(tip: Float) {
        if (activity == null)
            return
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            payPalPayoutsForNonRecurring(tip)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { model ->
                        if (!isAdded) {
                            return@Consumer
                        }
                        if (model != null) {
                            if (model.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                alertSuccess(model.message, "non_recurring")
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(model.message, activity)
                            }
                        }
                    }, Consumer { throwable ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    private fun payPalPayoutsForNonRecurring(tip: Float): Observable<CommonModel> {
        // Sends the PayPal payment id when a parsed confirmation exists. A model with a null
        // response throws at the !! before any request is made.
        return if (paypalPaymentModel != null && paypalPaymentModel!!.response!!.id != null)
            APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId, paypalPaymentModel!!.response!!.id)
        else APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId, null)
    }

    /**
     * On 200 it reloads the profile, rewrites the node with the stored start time and total time
     * and a trailing 6, shows the recurring end button and shows an alert whose OK only dismisses
     * it.
     */
    private fun callPaypalPaymentApiRecurring(tipFinal: Float) {
        val context = activity ?: return
        if (Connectivity.isConnected(context)) {
            GarsanixUtils.showProgressDialog(context,true)
            payPalPayoutsForRecurring(tipFinal)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (!isAdded) return@subscribe
                    result?.let {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            doGetProviderProfile()
                            FirebaseHelper.addRequestModel(requestId,
                                FirebaseRequestModel(
                                    ServerValue.TIMESTAMP,serviceStartTime,
                                    ServerValue.TIMESTAMP,0,totalTimeInMiliSeconds,
                                    6))
                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =  View.VISIBLE
                            alertSuccess(it.message, "recurring")
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, requireActivity())
                        }
                    }
                }, { error ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), requireActivity())
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(context, getString(R.string.err_network_response)), context)
        }

    }

    /**
     * Three branches, two of which send a null payment id: no parsed confirmation, or a
     * confirmation without an id.
     */
    private fun payPalPayoutsForRecurring(tipFinal: Float): Observable<CommonModel> {
        val userModel = userData
        val apiServices = APIServices()
        return if (paypalPaymentModel != null) {
            if (paypalPaymentModel!!.response!!.id != null) {
                apiServices.apiInterface.confirmPaypalPayoutsForRecurring(userModel.promocode_id,tipFinal, requestId,spProfileData.history_id,paypalPaymentModel!!.response!!.id!!)
            } else {
                apiServices.apiInterface.confirmPaypalPayoutsForRecurring(userModel.promocode_id,tipFinal, requestId,spProfileData.history_id,null)
            }
        } else {
            apiServices.apiInterface.confirmPaypalPayoutsForRecurring(userModel.promocode_id,tipFinal, requestId,spProfileData.history_id,null)
        }
    }
    /**
     * Pops this screen's back stack entry before adding ProfileDetailsFragment, so back from the
     * profile does not return here.
     */
    private fun openProfileDetailsFragment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        val proFile = ProfileDetailsFragment()
        proFile.arguments=bundle
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer,proFile)?.addToBackStack(null)?.commit()
    }

    /**
     * Passes the request, amounts and timing values under fixed keys. currentServerTS is whatever
     * server time was last read, 0 if none.
     */
    private fun openAddCardAndPayFragment(total_amount: Float, tip: Float,recurringType : String,paymentDescription : String) {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("request_id", requestId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putFloat("total_amount",total_amount)
        bundle.putFloat("tip",tip)
        bundle.putLong("serviceStartTime",serviceStartTime)
        bundle.putLong("totalTimeInMls",totalTimeInMiliSeconds)
        bundle.putLong("currentServerTS",currentServerTimestamp)
        bundle.putString("recurring_type",recurringType)
        bundle.putString("send_payment_description",paymentDescription)
        val pay = AddCardAndPayFragment()
        pay.arguments=bundle
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer,pay)?.addToBackStack(null)?.commit()
    }

    /**
     * Saved-customer path for non-recurring requests. On 200 it shows the success alert, and OK
     * leads to AfterPaymentFragment.
     */
    private fun callConfirmPayment(total_amount: Float,tip: Float) {
        val context = activity ?: return
        if (Connectivity.isConnected(context)) {
            GarsanixUtils.showProgressDialog(context,true)
            confirmPayment(total_amount,tip)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (!isAdded) return@subscribe
                    result?.let {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            alertSuccess(it.message, "non_recurring")
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, requireActivity())
                        }
                    }
                }, { error ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), requireActivity())
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(context, getString(R.string.err_network_response)), context)
        }

    }

    /**
     * Reads the logged-in user again from preferences instead of using userData, so a promocode_id
     * saved after onViewCreated is used.
     */
    private fun confirmPayment(total_amount: Float,tip: Float): Observable<CommonModel> {
        val userModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref!!)
        return APIServices().apiInterface.confirmPayment(
            userModel.promocode_id , total_amount,tip, requestId)
    }

    /**
     * Saved-customer path for recurring requests, with the same follow-up as the PayPal recurring
     * call: profile reload, node rewrite, end button and a dismiss-only alert.
     */
    private fun callConfirmPaymentForRecurring(tipFinal: Float) {
        val context = activity ?: return
        if (Connectivity.isConnected(context)) {
            GarsanixUtils.showProgressDialog(context,true)
            confirmRecurringPayment(tipFinal)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (!isAdded) return@subscribe
                    result?.let {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            doGetProviderProfile()
                            FirebaseHelper.addRequestModel(requestId,
                                FirebaseRequestModel(
                                    ServerValue.TIMESTAMP,serviceStartTime,
                                    ServerValue.TIMESTAMP,0,totalTimeInMiliSeconds,
                                    6))
                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =  View.VISIBLE
                            alertSuccess(it.message, "recurring")
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, requireActivity())
                        }
                    }
                }, { error ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), requireActivity())
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(context, getString(R.string.err_network_response)), context)
        }

    }

    private fun confirmRecurringPayment(tipFinal: Float): Observable<CommonModel> {
        val userModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref!!)
        // The tip is sent as its Kotlin string form, so 10f goes out as "10.0".
        return APIServices().apiInterface.confirmPaymentForRecurring(
            userModel.promocode_id.toString() , "$tipFinal", requestId,spProfileData.history_id
        )
    }

    /**
     * Ends the whole recurring series. On 200 it overwrites the node with zeros and a trailing 7,
     * which none of this class's status branches handle, then leaves for AfterPaymentFragment.
     */
    private fun callFinalEndRecurringService() {
        if (activity == null) return

        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            finalEndRecurringService()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model: CommonModel? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        if (model != null) {
                            if (model.status == 200) {
                                GarsanixUtils.dismissProgressDialog()

                                //ADD THIS REQUEST TO FIREBASE REALTIME DATABASE
                                val firebaseRequestModel =
                                    FirebaseRequestModel(0, 0, 0, 0L, 0L, 7)
                                FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                                openAfterPayment()
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(model.message, activity)
                            }
                        }
                    }
                ) { error: Throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            activity!!,
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                }
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }

    private fun finalEndRecurringService(): Observable<CommonModel> {
        return APIServices().getApiInterface().finalEndRecurringService(requestId)
    }

    /**
     * The alert cannot be cancelled by back or an outside tap. The refresh event is posted when
     * the alert is built, before the user presses OK. OK dismisses for recurring requests and
     * opens AfterPaymentFragment otherwise.
     */
    private fun alertSuccess(message: String, recurringType: String) {
        val alertDialog1 =
            AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
        alertDialog1.setTitle(getString(R.string.garsanix))
        alertDialog1.setMessage(message)
        alertDialog1.setCancelable(false)

        val message = Events.FragmentActivityMessage("refresh_upcoming_requests")
        GlobalBus.getBus().post(message)

        alertDialog1.setButton(
            AlertDialog.BUTTON_POSITIVE,
            GarsanixUtils.getString(activity!!, getString(R.string.ok))
        ) { dialog: DialogInterface?, which: Int ->
            if (recurringType == "recurring")
                alertDialog1.dismiss()
            else
                openAfterPayment()
        }
        alertDialog1.show()
    }

    /**
     * Fills the labour and other cost labels in the cost panel shown by status 3 and
     * end_not_accepted. Unlike callGetPaymentSummary, it opens no dialog and changes no panels.
     */
    private fun GetCostDetails() {
        if (activity == null) return

        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            getCostDetails()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model: PaymentDetailsModel? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        if (model != null) {
                            if (model.status == 200) {
                                GarsanixUtils.dismissProgressDialog()

                                val labourCost = model.data.labour_amount
                                val otherCost = model.data.other_amount

                                requireView().findViewById<AppCompatTextView>(R.id.txt_labour_cost_value).text =
                                    getString(
                                        R.string.dollar_zero_value,
                                        userData.currency_symbol,
                                        labourCost.toString()
                                    )
                                requireView().findViewById<AppCompatTextView>(R.id.txt_other_cost_value).text =
                                    getString(
                                        R.string.dollar_zero_value,
                                        userData.currency_symbol,
                                        otherCost.toString()
                                    )
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(model.message, activity)
                            }
                        }
                    }
                ) { error: Throwable ->
                    if (!isAdded) {
                        return@subscribe
                    }
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            activity!!,
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                }
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }

    /**
     * The same endpoint as getPaymentSummary, without its visibility changes.
     */
    private fun getCostDetails(): Observable<PaymentDetailsModel> {
        return APIServices().getApiInterface().getpaymentsummary(requestId.toString())
    }

    /**
     * Recurring twin of GetCostDetails, scoped by spProfileData.history_id.
     */
    private fun callCostDetailsForRecurService() {
        if (activity == null) return

        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            getCostDetailsForRecurring()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model: PaymentDetailsModel? ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        if (model != null) {
                            if (model.status == 200) {
                                GarsanixUtils.dismissProgressDialog()

                                val labourCost = model.data.labour_amount
                                val otherCost = model.data.other_amount

                                requireView().findViewById<AppCompatTextView>(R.id.txt_labour_cost_value).text =
                                    getString(
                                        R.string.dollar_zero_value,
                                        userData.currency_symbol,
                                        labourCost.toString()
                                    )
                                requireView().findViewById<AppCompatTextView>(R.id.txt_other_cost_value).text =
                                    getString(
                                        R.string.dollar_zero_value,
                                        userData.currency_symbol,
                                        otherCost.toString()
                                    )
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(model.message, activity)
                            }
                        }
                    }
                ) { error: Throwable ->
                    if (!isAdded) {
                        return@subscribe
                    }
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            activity!!,
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                }
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }

    private fun getCostDetailsForRecurring(): Observable<PaymentDetailsModel> {
        return APIServices().getApiInterface()
            .getpaymentsummaryForRecurring(requestId.toString(), spProfileData.history_id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A PayPal result shows a non-cancellable progress dialog and hands the Intent to
        // paymentConfirmed, which dismisses it when no confirmation is present. The resultCode
        // checks below apply only to other request codes.
        if (requestCode == PAYPAL_REQUEST_CODE) {
            Log.i("paymentExample", "Payment success.")
            GarsanixUtils.showProgressDialog(activity!!, false)
            paymentConfirmed(data)
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            Log.i(
                "paymentExample",
                "An invalid Payment or PayPalConfiguration was submitted. Please see the docs."
            )
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("paymentExample", "The user canceled.")
        }
    }

    //PAYPAL PAYMENT
    private fun paymentConfirmed(data: Intent?) {
        // A null Intent falls to the elvis branch and only dismisses progress. A present
        // confirmation is serialized to indented JSON, parsed into PaypalModel and, if its state
        // is "approved", sent to the matching payout call with the tip saved before launch.
        data?.let {
            if (data.getParcelableExtra<Parcelable>(PaymentActivity.EXTRA_RESULT_CONFIRMATION) != null) {
                val confirm =
                    data.getParcelableExtra<PaymentConfirmation>(PaymentActivity.EXTRA_RESULT_CONFIRMATION)
                if (confirm != null) {
                    try {
                        GarsanixUtils.dismissProgressDialog()
                        // toString(4) indents by four spaces for the log line below; Gson ignores
                        // the whitespace when parsing.
                        val paymentDetails = confirm.toJSONObject().toString(4)
                        paypalPaymentModel =
                            Gson().fromJson(paymentDetails, PaypalModel::class.java)
                        Log.i("paymentExample", paymentDetails)
                        if (paypalPaymentModel?.response?.state == "approved") {
                            GarsanixUtils.showProgressDialog(activity!!, false)
                            // Only "non_recurring" takes the non-recurring call; any other type,
                            // including empty, goes to the recurring one.
                            if (spProfileData.recurring_type == "non_recurring")
                                callPaypalPaymentApiForNonRecurring(finalTip)
                            else
                                callPaypalPaymentApiRecurring(finalTip)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e(
                            "paymentExample",
                            "an extremely unlikely failure occurred: " + e.message
                        )
                    }
                } else {
                    GarsanixUtils.dismissProgressDialog()
                }
            }
        } ?: GarsanixUtils.dismissProgressDialog()
    }

}
