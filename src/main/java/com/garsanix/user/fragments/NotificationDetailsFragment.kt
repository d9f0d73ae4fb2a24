/*
 * Runs the user's screen for one service request: it loads request and provider details from the
 * REST API, then follows the request's Firebase node and switches layouts and the chronometer by
 * the numeric status stored there. onViewCreated reads the arguments and calls
 * doGetProviderProfileForNotification, whose reply sets spProfileData and calls setupUI; for the
 * four active statuses setupUI calls doValueEventForTimer, which writes and reads back the server
 * time before attaching requestIdValueEventListner. Accept and reject actions post a status to the
 * API and, on a 200 reply, write a FirebaseRequestModel to the node. Payment paths fetch a
 * summary, show PaymentDetailsDialog and confirm by card or PayPal.
 */
package com.garsanix.user.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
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
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.HomeActivity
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

/**
 * Shows a notification's service request details and handles rejecting an end request, writing the
 * matching service state to Firebase after the server accepts it.
 * Fragment that runs the accept, reject and end steps of a service request: each calls the API,
 * then mirrors the result into the Firebase request node.
 */
class NotificationDetailsFragment : Fragment() {
    /**
     * Holds the elapsedRealtime of the last Pay Now tap. A tap less than 1000 ms after the
     * previous one is ignored; for example, taps at 5000 and 5600 give 600, so the second tap does
     * nothing. The value is refreshed on every tap, including ignored ones.
     */
    private var mLastClickTime: Long = 0
    /**
     * Set in setupUI as first and last name through R.string.fullname. The status-3 branch of the
     * request listener uses it to build the "end by" label, and openCompletedServiceDetails passes
     * it on.
     */
    private var providerName = ""
    /**
     * First name only, passed as provider_name to the map and review screens.
     */
    private var providerFirstName = ""
    /**
     * Starts as the request_id argument and is overwritten in setupUI with the id from the profile
     * reply. It keys the Firebase node, every API call and every bundle this fragment builds.
     */
    internal var requestId: Int = 0
    /**
     * Read from the provider_id argument and forwarded unchanged to the map, review, chat and
     * follow-up screens.
     */
    private var providerId: Int = 0
    /**
     * Holds -1 until requestIdValueEventListner copies the node's status here. The reject button
     * reads it to choose start rejection (-1) or end rejection (3), and doRejectEndRequest reads
     * it to choose the status it restores.
     */
    internal var serviceStatus: Int = -1
    /**
     * Filled in setupUI from the provider category whose id equals categoryId, or else from the
     * request's own category. It is compared with R.string.Movers to decide whether the map button
     * is shown.
     */
    private var categoryName = ""
    /**
     * Filled together with categoryName from category_name_sp and passed as cat_name_sp to
     * AfterStartWorkFragment.
     */
    private var categoryNameInSp = ""
    /**
     * Built in setupUI as country code, a space, then the phone number, with the plus string put
     * in front when it is absent. The phone icon dials it.
     */
    private var phoneWithCountryCode = ""
    /**
     * Read from the cat_id argument. setupUI matches it against the provider's categories, and it
     * is forwarded to every screen opened from here.
     */
    private var categoryId: Int = 0
    /**
     * Copied from the profile reply and sent to ReviewFragment as a string.
     */
    private var companyId: Int = 0
    /**
     * Makes the status-5 branch start a payment summary fetch only once per fragment instance,
     * although the Firebase listener fires on every change to the node.
     */
    private var showDialog = true
    /**
     * Copied from the profile reply for ReviewFragment; setupUI hides the company label when the
     * name is an empty string.
     */
    private var companyName = ""
    /**
     * Assigned anew on each showPaymentDialog call. It must not be read before the first call,
     * since it is lateinit.
     */
    private lateinit var paymentDetailsDialog: PaymentDetailsDialog
    /**
     * Server time in milliseconds, read back by currentTimeStampValueEventListner. The accept
     * calls send it as starttime or endtime, and it stays 0 until that read-back arrives.
     */
    internal var currentServerTimestamp: Long = 0
    //Chronometer for service time
    private var serviceStartTime: Long = 0
    /**
     * Copied from the node's total_time. It is written back into each new FirebaseRequestModel
     * and, divided by 1000, fills the duration label in the status-5 branch.
     */
    private var totalTimeInMiliSeconds: Long = 0
    /**
     * Set in the status 2 and 0 branches to the milliseconds the chronometer should already show
     * when it starts.
     */
    private var elapsedServiceTime: Long = 0
    /**
     * Copied from the node's resume_time. doRejectEndRequest keeps it in the restored model only
     * when it is above 0.
     */
    private var serviceResumeTime: Long = 0

    /**
     * Logged-in user loaded in onViewCreated. It supplies the currency symbol, promocode_id and
     * stripe_cust_id for the payment paths.
     */
    private lateinit var userData: SignUpModelData
    /**
     * Assigned only in the success path of doGetProviderProfileForNotification. The Firebase
     * listener is attached later in that same path, but the Pay Now button and dialog callbacks
     * read it directly, so they throw if the reply has not arrived yet.
     */
    private lateinit var spProfileData: SPProfileData
    /**
     * Final amount the dialog reports for PayPal. A value of 0 skips PaymentActivity and confirms
     * straight with the API.
     */
    private var paypalAmount: Float = 0f
    /**
     * Tip chosen in the dialog, saved here because paymentConfirmed runs after PaymentActivity
     * returns and needs it then.
     */
    private var finalTip: Float = 0f
    /**
     * Built in onViewCreated. The same object goes to PayPalService and to each PaymentActivity
     * intent.
     */
    private var payPalConfig: PayPalConfiguration? = null
    // PayPal related
    private val PAYPAL_REQUEST_CODE = 123

    /**
     * Follows the request node attached by currentTimeStampValueEventListner. On every change it
     * copies the timing fields and sets the layout for the status code; the branches are checked
     * in the order -1, 1, 2, 3, 4, 0, 5, 6.
     */
    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A missing node ends the callback here without touching any view.
            if (dataSnapshot.exists()) {
                // Firebase can still deliver after the fragment leaves its activity. Returning
                // here keeps the synthetic view properties and the activity!! calls below from
                // running then.
                if (!isAdded) {
                    return
                }
                if (dataSnapshot.value != null) {
                    // Maps the snapshot onto FirebaseRequestModel; a null result leaves every view
                    // unchanged.
                    val requestModelData = dataSnapshot.getValue(FirebaseRequestModel::class.java)
                    if (requestModelData != null) {
                        // Stored before any layout change so the reject button already sees the
                        // new status when the user taps it.
                        serviceStatus = requestModelData.status

                        // start_time may arrive as an integer or a floating-point number, so it is
                        // converted through its string form as a double; a value of 0 or below means
                        // the service has not started and falls through to the "not accepted" layout.
                        if (dataSnapshot.hasChild("start_time") && requestModelData.start_time.toString().toDouble() > 0) {
                            // Parsed via a double, so "1500.0" becomes 1500. total_time and
                            // resume_time below are parsed with toLong directly, so they must be
                            // stored as whole numbers, or parsing throws.
                            serviceStartTime = requestModelData.start_time.toString().toDouble().toLong()
                            totalTimeInMiliSeconds = requestModelData.total_time.toString().toLong()
                            serviceResumeTime = requestModelData.resume_time.toString().toLong()

                            // Default started layout. Each status branch below then overrides the
                            // parts it needs.
                            ll_service_started.visibility = View.VISIBLE
                            txt_req_accept.visibility = View.VISIBLE
                            ll_started_not_accepted.visibility = View.GONE
                            // Recurring requests show the work history link and others hide it.
                            // Every status branch repeats this check after changing the layout.
                            if (spProfileData!!.recurring_type == "recurring"){
                                txt_work_history.visibility = View.VISIBLE
                            } else {
                                txt_work_history.visibility = View.GONE
                            }
                            //Check service is started or not accepted by provider and start chronometer.
                            val serviceStartTimeStamp = GarsanixUtils.getDateTimeFromTimestamp(requestModelData.start_time.toString().toDouble().toLong())

                            // Milliseconds already worked before the current run; the paused
                            // branches show exactly this amount.
                            val totalTime = requestModelData.total_time

                            // Status -1 hides the timer and shows the accept and reject row for a
                            // start that is still waiting.
                            if (requestModelData.status == -1) {
                                ll_service_started.visibility = View.GONE
                                txt_req_accept.visibility = View.GONE
                                ll_started_not_accepted.visibility = View.VISIBLE
                            } else if (requestModelData.status == 1) {
                                //Pause Chronometer.
                                cm_timer.base = SystemClock.elapsedRealtime()-totalTime
                                // Status 1 sets the base to now minus totalTime and then stops the
                                // timer, so the display freezes at the accumulated time. Setting
                                // base fires the tick listener once, which fills the hour, minute
                                // and second views; 90000 ms shows 00, 01, 30.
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
                                // Status 2 resumes the run: elapsed equals current_timestamp minus
                                // resume_time plus totalTime. With resume 1000000, current 1060000
                                // and total 30000, it gives 90000 ms, so the running timer starts
                                // at 00:01:30.
                                val resumeTime = GarsanixUtils.getDateTimeFromTimestamp(requestModelData.resume_time.toString()
                                        .toLong())
                                val serviceInProgressCurrentDate = GarsanixUtils.getDateTimeFromTimestamp(requestModelData.current_timestamp.toString()
                                        .toLong())
                                elapsedServiceTime = serviceInProgressCurrentDate.time - resumeTime.time
                                elapsedServiceTime += totalTime

                                // Pushing base back by the elapsed time makes the running
                                // chronometer continue from that offset instead of from zero.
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
                                // Status 3 freezes the timer the same way as status 1 and then
                                // shows the accept and reject row for the end request, labelled
                                // with providerName and the "end by" text.
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                                cm_timer.stop()

                                //Show chronometer and hide buttons.
                                ll_service_started.visibility = View.VISIBLE
                                txt_req_accept.visibility = View.GONE
                                ll_started_not_accepted.visibility = View.VISIBLE
                                // This overrides the "requested by" text that setupUI wrote into
                                // tv_requested.
                                tv_requested.text = providerName + " " + GarsanixUtils.getString(activity!!, getString(R.string.end_by))
                                if (spProfileData!!.recurring_type == "recurring") {
                                    txt_work_history.visibility = View.VISIBLE
                                } else {
                                    txt_work_history.visibility = View.GONE
                                }
                            } else if (requestModelData.status == 4) {
                                //Pause Chronometer.
                                cm_timer.base = SystemClock.elapsedRealtime()-totalTime
                                // Status 4 freezes the timer, then pops this fragment and adds
                                // AfterStartWorkFragment. The request id goes into the bundle as a
                                // string here.
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                                cm_timer.stop()

                                //Show chronometer and hide buttons.
                                ll_service_started.visibility = View.VISIBLE
                                txt_req_accept.visibility = View.GONE
                                ll_started_not_accepted.visibility = View.GONE
                                //finish this fragment and add after end service fragment
                                ll_service_started.visibility = View.GONE
                                // Bundle keys must match what AfterStartWorkFragment reads;
                                // request_id is a string here, while openCompletedServiceDetails
                                // passes it as an Int.
                                val afterStartWorkFragment = AfterStartWorkFragment()
                                val mBundle = Bundle()
                                mBundle.putInt("cat_id", categoryId)
                                mBundle.putInt("provider_id", providerId)
                                mBundle.putString("cat_name", categoryName)
                                mBundle.putString("cat_name_sp", categoryNameInSp)
                                mBundle.putString("request_id", requestId.toString())
                                afterStartWorkFragment.setArguments(mBundle)

                                // popBackStack removes this screen before the new fragment is
                                // added, so Back from AfterStartWorkFragment does not return here.
                                activity?.supportFragmentManager?.popBackStack()
                                activity?.supportFragmentManager?.beginTransaction()
                                        ?.add(R.id.frameContainer, afterStartWorkFragment)
                                        ?.addToBackStack(null)
                                        ?.commit()

                            } else if (requestModelData.status == 0) {
                                //Get elapsed time
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_in_progress))
                                // Status 0 is a first run with no pause: elapsed equals
                                // current_timestamp minus start_time, without totalTime. With
                                // start 1000000 and current 1045000 the timer starts running at
                                // 00:00:45.
                                val currentDate = GarsanixUtils.getDateTimeFromTimestamp(requestModelData.current_timestamp.toString()
                                        .toLong())
                                elapsedServiceTime = currentDate.time - serviceStartTimeStamp.time

                                cm_timer.base = SystemClock.elapsedRealtime() -elapsedServiceTime
                                cm_timer.start()

                                //Show chronometer and hide buttons.
                                ll_service_started.visibility = View.VISIBLE
                                // Status 0 also shows the work duration label and timer row and
                                // hides the end recurring button that status 6 shows.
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
                                // Status 5 freezes the timer, hides the service rows and shows Pay
                                // Now with the pending payment block.
                                txt_req_accept.text = GarsanixUtils.getString(activity!!, getString(R.string.service_is_paused))
                                cm_timer.stop()
                                //Hide chronometer button
                                bt_paynow.visibility = View.VISIBLE
                                ll_payment_pending.visibility = View.VISIBLE
                                ll_service_started.visibility = View.GONE
                                ll_started_not_accepted.visibility = View.GONE
                                txt_req_accept.visibility = View.GONE
                                llr_recurring_service_btn.visibility = View.GONE
                                // The duration is filled only when it is still empty, so a value
                                // already written by setupUI from the server's duration is kept.
                                // Otherwise 125400 ms becomes 125.4 and is rounded to 125 seconds
                                // for getDuration.
                                if (tv_duration.text.toString().isEmpty()) {
                                    tv_duration.text = GarsanixUtils.getDuration(Math.round(totalTimeInMiliSeconds.toDouble()/1000.0), context!!)
                                }
                                // Paid amount shows the zero-amount string with the user's
                                // currency symbol until payment is made.
                                tv_paid_amount.text = getString(R.string.dollar_zero, userData!!.currency_symbol)
                                ll_service_started.visibility = View.GONE
                                // Cleared on first use, so later node changes in status 5 do not
                                // refetch or reopen the payment dialog.
                                if (showDialog) {
                                    showDialog = false
                                    if (spProfileData!!.recurring_type == "recurring"){
                                        // Recurring requests refetch the profile, which runs
                                        // setupUI again; other requests go straight to the payment
                                        // summary.
                                        doGetProviderProfileForNotification()
                                    } else {
                                        callGetPaymentSummary()
                                    }
                                }

                            } else if (requestModelData.status == 6) {
                                // Status 6 hides the payment block and timer row and shows the end
                                // recurring service button inside the started section.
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
                            // With no start_time above 0, the not-yet-accepted row is shown and no
                            // status branch runs.
                            ll_started_not_accepted.visibility = View.VISIBLE
                        }

                        // The progress bar shown by doValueEventForTimer is hidden only once a
                        // model was read.
                        pb_service_in_progress.visibility = View.GONE
                    }

                } else {
                    // A node that exists but has a null value also clears the progress bar.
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

    internal val currentTimeStampValueEventListnerForStartOrEndService = StartOrEndServiceTimeStampListener(this)

    /**
     * Single-read listener for the server time written by doValueEventForTimer. It then attaches
     * the long-lived request listener.
     */
    private val currentTimeStampValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    // ServerValue.TIMESTAMP resolves on the server to milliseconds since the
                    // epoch, which Firebase hands back as a Long, so the cast holds.
                    currentServerTimestamp = dataSnapshot.value as Long
                    // Removing before adding keeps repeated doValueEventForTimer calls from
                    // stacking duplicate listeners on the same node, which would run each layout
                    // change twice.
                    FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                    FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(requestIdValueEventListner)
                }

            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * Registration here is paired with the unregister in onDestroyView, so the bus holds this
     * fragment only while it has a view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_service_in_progress, container, false)
    }

    /**
     * Arguments are read before initViews and the click listeners, because several listeners
     * bundle categoryId and providerId. The profile fetch runs last, once every view is wired.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar)
                .setBackgroundColor(ContextCompat
                        .getColor(requireActivity(), R.color.color_edf3d2))

        // The configuration is kept in payPalConfig so the PaymentActivity intents later use the
        // same environment and client id as the service.
        payPalConfig = PayPalConfiguration()
                .environment("live")
                .clientId(AppConstants.PAYPAL_CLIENT_ID)

        val intent = Intent(context, PayPalService::class.java)
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
        // Started with the configuration extra before any PaymentActivity is launched from the
        // payment dialog.
        requireContext().startService(intent)

        userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

        // Bundle.getInt returns 0 for a missing key, so callers must put cat_id, provider_id and
        // request_id as Ints.
        categoryId = requireArguments().getInt("cat_id")
        providerId = requireArguments().getInt("provider_id")
        requestId = requireArguments().getInt("request_id")
        // initViews looks up views through requireView, so it can only run from here on.
        initViews()

        val tickImage: Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        // intrinsicHeight is in pixels. The rating bar is sized to one star image, and a missing
        // drawable makes the !! below throw.
        val tickHeightInDp = tickImage?.intrinsicHeight

        val ratingBar = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
        val params = ratingBar.layoutParams
        params.height = tickHeightInDp!!

        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept)
                .setOnClickListener { }

        // Adds WorkHistoryFragment on top with a back-stack entry; this fragment stays underneath
        // and keeps its listeners.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setOnClickListener {
            val fragment = WorkHistoryFragment()
            val bundle = Bundle()
            bundle.putInt("request_id", requestId)
            fragment.arguments = bundle
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }

        // Added To Prevent Multiple Clicks
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).setOnClickListener {
            // Taps within 1000 ms of the previous tap are dropped. Recurring requests refetch the
            // profile and ask for the recurring summary, while others ask for the one-time
            // summary.
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                if (spProfileData.recurring_type == "recurring") {
                    doGetProviderProfileForNotification()
                    callGetPaySummForRecurService()
                } else {
                    callGetPaymentSummary()
                }
            }
            mLastClickTime = SystemClock.elapsedRealtime()
        }

        // Ends a recurring service through callFinalEndRecurringService.
        requireView().findViewById<AppCompatButton>(R.id.btn_end_recurring_service).setOnClickListener {
            // This is only for considered to end recurr servi
            callFinalEndRecurringService()
        }

        // Map screen receives category, provider and first name; the button is shown only for the
        // Movers category.
        requireView().findViewById<AppCompatImageButton>(R.id.ib_map).setOnClickListener {
            val fragment = TrackMoverMapFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            fragment.arguments = bundle
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }

        val cmTimer = requireView().findViewById<Chronometer>(R.id.cm_timer)
        // The "00:%s" format puts a fixed prefix before the chronometer's own text; the hour,
        // minute and second views below are filled separately.
        cmTimer.format = "00:%s" // Set the format
        // Each tick splits the elapsed time into parts. For 3725000 ms: hours 1, minutes 62 minus
        // 60 is 2, seconds 3725 minus 3720 is 5, shown as 01, 02, 05.
        requireView().findViewById<Chronometer>(R.id.cm_timer).onChronometerTickListener = Chronometer.OnChronometerTickListener { chronometer ->
            val elapsedMillis = SystemClock.elapsedRealtime() - chronometer.base
            val hours = String.format("%02d", TimeUnit.MILLISECONDS.toHours(elapsedMillis))
            val minutes = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis)))
            val seconds = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)))
            requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_hours).text = hours
            requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_minutes).text = minutes
            requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_seconds).text = seconds
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone)
                .setOnClickListener {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
                    startActivity(intent)
                }

        // ReviewFragment receives company_id as a string and the company name from the profile
        // reply.
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener {
            val fragment = ReviewFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            bundle.putString("company_id", companyId.toString())
            bundle.putString("company_name", companyName)
            fragment.arguments = bundle
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }

        // Chat is keyed only by providerId.
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat)
                .setOnClickListener {
                    val fragment = ChatFragment()
                    val bundle = Bundle()
                    bundle.putInt("provider_id", providerId)
                    fragment.arguments = bundle
                    val transaction = activity?.supportFragmentManager?.beginTransaction()
                    transaction?.addToBackStack(null)
                    transaction?.add(R.id.frameContainer, fragment)?.commit()
                }

        requireView().findViewById<AppCompatTextView>(R.id.tv_accept)
                .setOnClickListener(AcceptClickListener(this))

        // Only statuses -1 and 3 have a reject action; in any other status the tap does nothing.
        requireView().findViewById<AppCompatTextView>(R.id.tv_reject).setOnClickListener {
            if (serviceStatus == -1) {
                doRejectStartRequest()
            } else if (serviceStatus == 3) {
                doRejectEndRequest()
            }
        }
        // The profile fetch drives everything after this point: setupUI, the Firebase listeners
        // and, for some statuses, the payment flow.
        doGetProviderProfileForNotification()
    }

    /**
     * Ends a recurring service on the server. On 200 it writes a model whose last argument is 7
     * and opens the after-payment screen; other replies show the server message.
     */
    private fun callFinalEndRecurringService() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            val observable: Observable<CommonModel> = finalEndRecurringService()
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { commonModel ->
                        if (commonModel != null) {
                            // The same reply pattern recurs below: 200 means success, any other
                            // status shows the server's message, and a thrown error shows the
                            // generic message. The progress dialog is dismissed in each path.
                            if (commonModel.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(0, 0, 0, 0, 0, 7))
                                openAfterPayment()
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(commonModel.message, activity)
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

    /**
     * Makes the request with requestId as it stands at call time, which is the id setupUI stored
     * from the profile reply.
     */
    private fun finalEndRecurringService(): Observable<CommonModel> {
        return APIServices().apiInterface.finalEndRecurringService(requestId)
    }

    /**
     * Sends in_progress with currentServerTimestamp as the start time, then on 200 writes a model
     * whose first two arguments are server timestamps.
     */
    fun doAcceptStartRequest() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            val observable: Observable<CommonModel> = acceptStartRequest()

            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(ServerValue.TIMESTAMP, ServerValue.TIMESTAMP,
                                    0, 0, 0, 0))
                            // Only the Movers category gets the map button once the start is
                            // accepted.
                            if (categoryName == getString(R.string.Movers)) {
                                requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                            }

                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.message, activity)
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

    /**
     * Rejects a pending start. On 200 it calls markAsAcceptedRequestNode, posts
     * refresh_upcoming_requests for the requests list, then leaves this screen with onBackPressed.
     */
    private fun doRejectStartRequest() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            val observable: Observable<CommonModel> = rejectStartRequest()

            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            FirebaseHelper.markAsAcceptedRequestNode(requestId)
                            val message = Events.FragmentActivityMessage("refresh_upcoming_requests")
                            GlobalBus.getBus().post(message);
                            activity!!.onBackPressed()

                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.message, activity)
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

    /**
     * Accepts the end request, sending currentServerTimestamp as endtime. On 200 it writes
     * serviceStartTime and totalTimeInMiliSeconds with last argument 4, the status that
     * requestIdValueEventListner turns into the AfterStartWorkFragment switch.
     */
    fun doAcceptEndRequest() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            val observable: Observable<CommonModel> = acceptEndRequest()

            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            FirebaseHelper.addRequestModel(requestId,FirebaseRequestModel(0,serviceStartTime,0,0,totalTimeInMiliSeconds,4))


                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.message, activity)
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

    /**
     * Sets the labels from GarsanixUtils.getString and must run after the view exists, since every
     * lookup goes through requireView.
     */
    private fun initViews() {

        (requireView().findViewById(R.id.txt_service_req_detail) as AppCompatTextView).text =
            GarsanixUtils.getString(
                requireActivity(),
                getString(R.string.Service_Request_Details)
            )

        // The same localized text sets the link content and the underline bounds below.
        val historyText =
            GarsanixUtils.getString(requireActivity(), getString(R.string.work_history))

        (requireView().findViewById(R.id.txt_work_history) as AppCompatTextView).movementMethod =
            LinkMovementMethod.getInstance()

        (requireView().findViewById(R.id.txt_work_history) as AppCompatTextView).setText(
            historyText,
            TextView.BufferType.SPANNABLE
        )

        // The cast holds because the text above was set with BufferType.SPANNABLE, which makes
        // getText return a Spannable; a NORMAL buffer would fail here.
        val clickableSpan = (requireView().findViewById(R.id.txt_work_history) as AppCompatTextView).text as Spannable
        clickableSpan.setSpan(
            UnderlineSpan(),
            historyText.indexOf(historyText),
            historyText.indexOf(historyText) + historyText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        (requireView().findViewById(R.id.txt_start_date) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.start_date))
        (requireView().findViewById(R.id.txt_start_time) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.start_time))
        (requireView().findViewById(R.id.txt_recurring_service_start_date) as AppCompatTextView).text =
            GarsanixUtils.getString(
                requireActivity(),
                getString(R.string.recurring_service_start_date)
            )
        (requireView().findViewById(R.id.txt_duration) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.duration))
        (requireView().findViewById(R.id.txt_paid_amount) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.paid_amount))
        (requireView().findViewById(R.id.txt_work_duration) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.work_duration))
        (requireView().findViewById(R.id.tv_accept) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.accept))
        (requireView().findViewById(R.id.tv_reject) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.reject))
        (requireView().findViewById(R.id.bt_paynow) as AppCompatButton).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.pay_now))
        (requireView().findViewById(R.id.btn_end_recurring_service) as AppCompatButton).text =
            GarsanixUtils.getString(
                requireActivity(),
                getString(R.string.end_recurring_service)
            )
        (requireView().findViewById(R.id.label_awaiting_sp_to_start) as AppCompatTextView).text =
            GarsanixUtils.getString(
                requireActivity(),
                getString(R.string.awaiting_sp_to_start)
            )
    }


    /**
     * Rejects an end request: the server is set back to in_progress, and the Firebase node is
     * rewritten with the current server time, the saved start and total times, and a status chosen
     * from serviceResumeTime and serviceStatus.
     */
    private fun doRejectEndRequest() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            rejectEndRequest().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { model ->
                    if (model != null) {
                        if (model.status == 200) {
                            GarsanixUtils.dismissProgressDialog()



                            // A resume time above 0 means the service was resumed before, so the
                            // resume time is kept. For example, serviceResumeTime 0 with
                            // serviceStatus 3 writes (TIMESTAMP, start, 0, 0, total, 0).
                            if (serviceResumeTime > 0) {
                                // A current status of 1 is written back as 1; any other status
                                // becomes 2 in this resumed case.
                                if (serviceStatus == 1) {
                                    val firebaseRequestModel = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        serviceResumeTime,
                                        0,
                                        totalTimeInMiliSeconds,
                                        1
                                    )
                                    FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                                } else {
                                    val firebaseRequestModel = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        serviceResumeTime,
                                        0,
                                        totalTimeInMiliSeconds,
                                        2
                                    )
                                    FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                }

                            } else {

                                // Without a resume time, status 1 stays 1 and any other status
                                // becomes 0, the branch the listener times from start_time alone.
                                if (serviceStatus == 1) {
                                    val firebaseRequestModel = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        0,
                                        0,
                                        totalTimeInMiliSeconds,
                                        1

                                    )
                                    FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                                } else {
                                    val firebaseRequestModel = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        0,
                                        0,
                                        totalTimeInMiliSeconds,
                                        0
                                    )
                                    FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                                }
                            }

                            // The started row is hidden until the listener reads the rewritten
                            // node and lays it out again.
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                        } else {

                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, Consumer { e ->

                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            requireActivity(),
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    requireActivity(),
                    getString(R.string.err_network_response)
                ), activity
            )
        }

    }

    /**
     * Fetches the request and provider details. A 200 reply is the only place spProfileData is
     * assigned, after which setupUI runs with the same data.
     */
    private fun doGetProviderProfileForNotification(){
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            providerProfileForNotification().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { model ->
                    if (model != null) {
                        if (model.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // Stored before setupUI so that setupUI and anything it starts, such
                            // as the Firebase listener, can read this.spProfileData.
                            spProfileData = model.data
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                            }
                            setupUI(model.data)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, Consumer { e ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            requireActivity(),
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    requireActivity(),
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }

    /**
     * Fills the screen from the profile reply and picks the next step from its status text. It
     * also overwrites requestId, companyId and the category names that later calls and bundles
     * use.
     */
    private fun setupUI(spProfileData: SPProfileData) {
        // From here on, all Firebase paths and API calls use the id from the reply rather than the
        // argument.
        requestId = spProfileData.request_id
        companyId = spProfileData.company_id
        companyName = spProfileData.company_name
        // The first provider category with a matching id wins; when none matches, categoryName
        // stays as it was.
        for (model in spProfileData.spcategories) {
            if (model.category_id == categoryId) {
                categoryName = model.category_name
                categoryNameInSp = model.category_name_sp
                break
            }
        }
        // Recurring requests show a start date row and hide the one-time date and time row.
        if (spProfileData.recurring_type == "recurring") {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_start_date).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_one_time_service_time).visibility = View.GONE

            // starttime is used when non-empty and must then be numeric text, since toLong throws
            // otherwise; else datetime is formatted by a different helper.
            if(spProfileData.starttime.isNotEmpty()){
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_date).text = GarsanixUtils.getDateTimeFirebase(spProfileData.starttime.toLong(), "MMM dd, yyyy")
            } else{
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_date).text = GarsanixUtils.getDateFromTimestamp(spProfileData.datetime.toLong(), "MMM dd, yyyy")
            }

        } else {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_start_date).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llr_one_time_service_time).visibility = View.VISIBLE
        }

        // The company label appears only when the reply has a non-empty company name.
        if(spProfileData.company_name != ""){
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text = spProfileData.company_name
        } else{
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.GONE
        }


        // Fall back to the request's own category when none of the provider's categories matched
        if(categoryName.isEmpty()){
            // Also refreshes tv_cat_name here; it is written again below with the final
            // categoryName.
            categoryName = spProfileData.category_name
            categoryNameInSp = spProfileData.category_name_sp
            requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = spProfileData.category_name
        }

        // The result is country code, a space, then the phone. If the plus string resource is not
        // already in it, that string is put in front.
        phoneWithCountryCode = spProfileData.country_code + " " + spProfileData.phone

        if (!(phoneWithCountryCode.contains(getString(R.string.plus)))) {
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        }

        val sdvSPProfilePic = requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile)
        // The profile image is loaded into the SimpleDraweeView from the URI string in the reply.
        sdvSPProfilePic.setImageURI(spProfileData.profile_image)

        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(
            R.string.fullname, spProfileData.first_name, spProfileData.last_name
        )
        // Saved for the status-3 label and the completed-service bundle.
        providerName = getString(R.string.fullname, spProfileData.first_name, spProfileData.last_name)
        providerFirstName = spProfileData.first_name

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(
            R.string.fullname, spProfileData.first_name, spProfileData.last_name
        )
        // average_rating is converted to float for the rating bar.
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating =
            spProfileData.average_rating.toFloat()
        // More than 5 reviews go through roundUp5 with the plus_reviews text, exactly 1 uses the
        // singular text, and 0 or 2 to 5 use the plural; for example, 3 shows x_reviews with "3".
        if (spProfileData.total_reviews > 5) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(R.string.plus_reviews, GarsanixUtils.roundUp5(spProfileData.total_reviews.toDouble()).toString())

        } else if (spProfileData.total_reviews == 1){
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(R.string.x_review, spProfileData.total_reviews.toString())
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(
                    R.string.x_reviews,
                    spProfileData.total_reviews.toString()
                )
        }
        // Hourly rate is shown with the logged-in user's currency symbol.
        requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(R.string.rate_per_hour, userData.currency_symbol, spProfileData.rate.toString())

        // Same starttime-then-datetime choice as the recurring start date, giving the date and the
        // 12-hour time.
        if(spProfileData.starttime.isNotEmpty()){
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = GarsanixUtils.getDateTimeFirebase(spProfileData.starttime.toLong(), "MMM dd, yyyy")
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = GarsanixUtils.getDateTimeFirebase(spProfileData.starttime.toLong(), "hh:mm a")

        } else{
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = GarsanixUtils.getDateFromTimestamp(spProfileData.datetime.toLong(), "MMM dd, yyyy")
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = GarsanixUtils.getDateFromTimestamp(spProfileData.datetime.toLong(), "hh:mm a")
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = categoryName
        Log.d("categoryName", categoryName)
        Log.d("tv_cat_name", requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text.toString())
        // Default label. The end_not_accepted branch and the status-3 listener branch replace it
        // with the "end by" text.
        requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = spProfileData.first_name + " " + spProfileData.last_name + " " + GarsanixUtils.getString(
            requireActivity(), getString(R.string.requested_by)
        )
            // Status values are compared with string resources, so each resource must equal the
            // server's text for the active locale, or no branch runs. The first four branches hide
            // the started row and attach the Firebase listener through doValueEventForTimer.
            if (spProfileData.status == getString(R.string.started_not_accepted)) {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.GONE

                    // This is the only way the Firebase timer and request listener get attached,
                    // so statuses outside these four never get live updates.
                    doValueEventForTimer()
            } else if (spProfileData.status == getString(R.string.in_progress)) {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                if(categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                }
                    doValueEventForTimer()
            } else if (spProfileData.status == getString(R.string.pause)) {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                if(categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                }
                    doValueEventForTimer()
            } else if (spProfileData.status == getString(R.string.end_not_accepted)) {
                // end_not_accepted also shows the accept and reject row with the "end by" label,
                // matching the status-3 layout from Firebase.
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = spProfileData.first_name + " " + spProfileData.last_name + " " + GarsanixUtils.getString(
                    requireActivity(),
                    getString(R.string.end_by)
                )
                if(categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                }
                    doValueEventForTimer()
            } else if(spProfileData.status == getString(R.string.end_accepted)){
                // end_accepted does not attach the Firebase listener; it branches on payment and
                // review state instead.
                if(spProfileData.payment_status == getString(R.string.pending)) {
                    requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE

                    // duration is rounded and passed to getDuration, the same helper the listener
                    // feeds with seconds.
                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = GarsanixUtils.getDuration(Math.round(spProfileData.duration.toDouble()), requireContext())
                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text = getString(R.string.dollar_zero, userData.currency_symbol)

                    // Checks the stored profile, not the one passed in
                    if(this.spProfileData.recurring_type == "recurring") {
                        // Recurring requests refetch the profile and fetch the recurring summary,
                        // which reads history_id from the stored profile.
                        doGetProviderProfileForNotification()
                        callGetPaySummForRecurService()
                    } else{
                        callGetPaymentSummary()
                    }
                } else if(spProfileData.review_submitted == getString(R.string.no)){
                    // Paid but not reviewed opens the after-payment screen; once reviewed, the
                    // completed details screen opens instead.
                    openAfterPayment()
                } else{
                    openCompletedServiceDetails()                }
            }
        }
    /**
     * Replaces this screen with CompletedServiceDetailFragment. request_id goes in as an Int and
     * recurring_type is read from the stored profile, so spProfileData must be set.
     */
    private fun openCompletedServiceDetails() {
        val completedService = Bundle()
        completedService.putInt("cat_id", categoryId)
        completedService.putInt("provider_id", providerId)
        completedService.putString("cat_name",providerName)
        completedService.putInt("request_id", requestId)
        completedService.putString("recurring_type", spProfileData.recurring_type)

        val afterPaymentFragment = CompletedServiceDetailFragment()
        afterPaymentFragment.arguments = completedService

        // Popping first removes this screen, so Back from the new screen skips it.
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
            ?.let { fragTransaction ->
                fragTransaction.add(R.id.frameContainer, afterPaymentFragment)
                    ?.commit()
            }
    }

    /**
     * Replaces this screen with AfterPaymentFragment, passing request_id as a string, unlike
     * openCompletedServiceDetails.
     */
    private fun openAfterPayment() {
        val afterPayment = Bundle()
        afterPayment.putInt("cat_id", categoryId)
        afterPayment.putInt("provider_id", providerId)
        afterPayment.putString("cat_name",categoryName)
        afterPayment.putString("request_id", requestId.toString())
        val afterPaymentFragment = AfterPaymentFragment()
        afterPaymentFragment.arguments = afterPayment
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()
            ?.let { fragTransaction ->
                fragTransaction.add(R.id.frameContainer, afterPaymentFragment)
                    ?.addToBackStack(null)
                    ?.commit()
            }
    }

    // Writes the server timestamp for this request, then reads it back once.
    private fun doValueEventForTimer() {
        // The progress bar is hidden again by requestIdValueEventListner once it reads the node.
        requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.VISIBLE
        // The read runs in the write's completion callback, so it returns the resolved server time
        // rather than the placeholder. The error argument is ignored, so the read also runs when
        // the write fails.
        FirebaseHelper.getCurrentTimeStamp(requestId).setValue(ServerValue.TIMESTAMP,
            DatabaseReference.CompletionListener { _: DatabaseError?, _: DatabaseReference ->
                FirebaseHelper.getCurrentTimeStamp(requestId)
                    .addListenerForSingleValueEvent(currentTimeStampValueEventListner)
            })
    }

    /**
     * Sends only request_id; the reply type is SPProfileModel.
     */
    private fun providerProfileForNotification(): Observable<SPProfileModel> {
        val map = HashMap<String, String>()
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.getrequestdetailforuser(map)
    }

    /**
     * starttime is "0" if accept is tapped before currentTimeStampValueEventListner has stored a
     * server time.
     */
    private fun acceptStartRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.in_progress)
        map["starttime"] = currentServerTimestamp.toString()
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Sends the started_rejected status text.
     */
    private fun rejectStartRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.started_rejected)
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Sends end_accepted with the current server time as endtime.
     */
    private fun acceptEndRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.end_accepted)
        map["endtime"] = currentServerTimestamp.toString()
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Rejecting an end puts the request back to in_progress on the server.
     */
    private fun rejectEndRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.in_progress)
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    private fun openPaymentFragment() {
        if (!isAdded) {
            return
        }
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())
        val fragment = AfterPaymentFragment()
        fragment.arguments = bundle
        (getActivity() as HomeActivity).supportFragmentManager?.popBackStack()
        val transaction = getActivity()?.supportFragmentManager?.beginTransaction()
        transaction?.addToBackStack(null)
        transaction?.add(R.id.frameContainer, fragment)?.commit()
    }

    /**
     * Removes the request listener with the current requestId, which setupUI set before the
     * listener was attached, so both use the same node. Single-value listeners need no removal.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        GlobalBus.getBus().unregister(this)
    }

    /**
     * Redraws the localized labels when a refresh_language message arrives; other messages are
     * ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    /**
     * Fetches the one-time payment summary and, on 200, opens the payment dialog with labour and
     * other amounts and promo code details.
     */
    private fun callGetPaymentSummary() {
        if (Connectivity.isConnected(getActivity())) {
            GarsanixUtils.showProgressDialog(getActivity()!!, true)
            getPaymentSummary().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer { paymentDetailsModel: PaymentDetailsModel? ->
                    if (paymentDetailsModel != null) {
                        if (paymentDetailsModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            showPaymentDialog(
                                paymentDetailsModel.data.labour_amount.toString(),
                                paymentDetailsModel.data.other_amount.toString(),paymentDetailsModel.data.promocode,
                                paymentDetailsModel.data.promocode_type,paymentDetailsModel.data.promocode_value)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(paymentDetailsModel.message,
                                getActivity())
                        }
                    }
                },
                Consumer { throwable: Throwable? ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.something_went_wrong)),
                        getActivity())
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.err_network_response)),
                getActivity())
        }
    }

    /**
     * requestId is sent as a string to this endpoint.
     */
    private fun getPaymentSummary(): Observable<PaymentDetailsModel> {
        return APIServices().apiInterface.getpaymentsummary(requestId.toString())
    }

    /**
     * Same as callGetPaymentSummary but for recurring requests; both callbacks return early when
     * the fragment is no longer added.
     */
    private fun callGetPaySummForRecurService() {
        if (Connectivity.isConnected(getActivity())) {
            GarsanixUtils.showProgressDialog(getActivity()!!, true)
            getPaySummaryForRecurring().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer { paymentDetailsModel: PaymentDetailsModel? ->
                    if (!isAdded) {
                        return@Consumer
                    }
                    if (paymentDetailsModel != null) {
                        if (paymentDetailsModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            showPaymentDialog(
                                paymentDetailsModel.data.labour_amount.toString(),
                                paymentDetailsModel.data.other_amount.toString(), paymentDetailsModel.data.promocode,
                                paymentDetailsModel.data.promocode_type,paymentDetailsModel.data.promocode_value)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(paymentDetailsModel.message,
                                getActivity())
                        }
                    }
                },
                Consumer { throwable: Throwable? ->
                    if (!isAdded) {
                        return@Consumer
                    }
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.something_went_wrong)),
                        getActivity())
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.err_network_response)),
                getActivity())
        }
    }

    /**
     * The view changes run when the observable is built, on the calling thread, before subscribeOn
     * moves the request to the io scheduler. history_id comes from the stored profile.
     */
    private fun getPaySummaryForRecurring(): Observable<PaymentDetailsModel> {
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
        return APIServices().apiInterface
            .getpaymentsummaryForRecurring(requestId.toString(), spProfileData.history_id)
    }

    /**
     * Confirms a PayPal payment for a one-time request. On 200, alertSuccess with non_recurring
     * opens the after-payment screen when OK is tapped.
     */
    private fun callPaypalPaymentApiForNonRecurring(tip: Float, paypalModel: PaypalModel?) {
        if (getActivity() == null) {
            return
        }
        if (Connectivity.isConnected(getActivity())) {
            GarsanixUtils.showProgressDialog(getActivity()!!, true)
            payPalPaymentPayouts(tip, paypalModel).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer { commonModel: CommonModel? ->
                    if (!isAdded) {
                        return@Consumer
                    }
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            alertSuccess(commonModel.message, "non_recurring")
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.message,
                                getActivity())
                        }
                    }
                },
                Consumer { throwable: Throwable? ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.something_went_wrong)),
                        getActivity())
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.err_network_response)),
                getActivity())
        }
    }

    /**
     * Sends the PayPal response id when present and null otherwise. A non-null model whose
     * response is null throws at the !! check.
     */
    private fun payPalPaymentPayouts(tip: Float, paypalModel: PaypalModel?): Observable<CommonModel> {
        return if (paypalModel != null) {
            if (paypalModel.response!!.id != null) {
                APIServices().apiInterface
                    .confirmPaypalPayouts(userData.promocode_id, tip, requestId, paypalModel.response!!.id)
            } else {
                APIServices().apiInterface
                    .confirmPaypalPayouts(userData.promocode_id, tip, requestId, null)
            }
        } else APIServices().apiInterface
            .confirmPaypalPayouts(userData.promocode_id, tip, requestId, null)
    }

    /**
     * Builds and shows the payment dialog. The two constructor calls differ only in description,
     * which becomes "" when the profile has none. Commas are stripped from the service charge, so
     * "1,250.00" becomes "1250.00".
     */
    private fun showPaymentDialog(
        serviceCharge: String,
        otherCharge: String,
        promocode: String,
        promocodeType: String,
        promocodeValue: String
    ) {
        if (spProfileData.description == null) {
            paymentDetailsDialog = PaymentDetailsDialog(
                activity!!,
                context!!,
                serviceCharge.replace(",", ""),
                otherCharge,
                0f,
                promocode,
                promocodeType,
                promocodeValue.toFloat(),
                "", "",
                0f,
                false,
                spProfileData.recurring_type, true, "", 0.0
            )
        } else {
            paymentDetailsDialog = PaymentDetailsDialog(
                activity!!,
                context!!,
                serviceCharge.replace(",", ""),
                otherCharge,
                0f,
                promocode,
                promocodeType,
                promocodeValue.toFloat(),
                "", "",
                0f,
                false,
                spProfileData.recurring_type, true, spProfileData.description, 0.0
            )
        }
        // The dialog is shown before the click handler is set; both happen in the same main-thread
        // call.
        paymentDetailsDialog.showDialog()
        paymentDetailsDialog.setOnItemClick(object : PaymentDetailsDialog.OnItemClick {
            // Users with an empty stripe_cust_id go to the add-card screen. Recurring requests
            // confirm with the tip only, and others confirm with the final amount and tip.
            override fun buttonClick(finalAmount: String, tip: String, paymentDescription: String) {

                if (userData.stripe_cust_id.length == 0) {
                    openAddCardAndPayFragment(finalAmount.toFloat(),tip.toFloat(),paymentDescription)
                } else if (spProfileData.recurring_type == "recurring") {
                    callConfirmPaymentForRecurring(tip.toFloat())
                } else {
                    callConfirmPayment(finalAmount.toFloat(), tip.toFloat())
                }
            }

            override fun callPaypalPaymentClick(
                finalAmount: String,
                tip: String,
                paymentDescription: String
            ) {
                // Saved in fields because paymentConfirmed runs later, after PaymentActivity
                // returns.
                paypalAmount = finalAmount.toFloat()
                finalTip = tip.toFloat()
                // A non-zero amount opens PaymentActivity. A zero amount skips PayPal and confirms
                // with a null model: non_recurring goes to the one-time call and any other type to
                // the recurring call.
                if (paypalAmount != 0.0f) {
                    // BigDecimal is built from the dialog's text, so "249.50" is kept exactly
                    // rather than passing through a float.
                    val payment: PayPalPayment =
                        PayPalPayment(
                            BigDecimal(finalAmount),
                            "MXN",
                            "Service Fees",
                            PayPalPayment.PAYMENT_INTENT_SALE
                        );
                    val intent: Intent = Intent(context, PaymentActivity::class.java);
                    intent.putExtra(
                        PayPalService.EXTRA_PAYPAL_CONFIGURATION,
                        payPalConfig
                    );
                    intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

                    // The result comes back in onActivityResult under PAYPAL_REQUEST_CODE.
                    startActivityForResult(intent, PAYPAL_REQUEST_CODE);
                }else if (spProfileData.recurring_type == "non_recurring") {
                    callPaypalPaymentApiForNonRecurring(tip.toFloat(),null)
                }
                else {
                    callPaypalPaymentApiRecurring(tip.toFloat(),null)
                }
            }
        })
    }

    /**
     * Confirms a PayPal payment for a recurring request. On 200 it writes the node with last
     * argument 6, shows the end recurring button and shows an alert that only dismisses.
     */
    private fun callPaypalPaymentApiRecurring(tip: Float,paypalModel: PaypalModel?) {

        activity?.let {
            if (Connectivity.isConnected(it)) {
                GarsanixUtils.showProgressDialog(activity!!, true)
                payPalPayoutsForRecurring(tip,paypalModel)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<CommonModel> {
                        override fun accept(model: CommonModel?) {
                            if (!isAdded) {
                                return
                            }
                            model?.let {
                                if (model.status == 200) {
                                    GarsanixUtils.dismissProgressDialog()
                                    // Update the request in Firebase with status 6
                                    val requestModel =
                                        FirebaseRequestModel(
                                            ServerValue.TIMESTAMP,
                                            serviceStartTime,
                                            ServerValue.TIMESTAMP,
                                            0,
                                            totalTimeInMiliSeconds,
                                            6
                                        )
                                    FirebaseHelper.addRequestModel(requestId, requestModel)
                                    requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                        View.VISIBLE
                                    // Show the success alert
                                    alertSuccess(model.message, "recurring")
                                } else {
                                    GarsanixUtils.dismissProgressDialog()
                                    GarsanixUtils.showSnackBar(
                                        model.message,
                                        activity
                                    )
                                }
                            }
                        }
                    }, object : Consumer<Throwable> {
                        override fun accept(e: Throwable?) {
                            GarsanixUtils.dismissProgressDialog()
                            Log.e("API error", e.toString())
                            GarsanixUtils.showSnackBar(
                                GarsanixUtils.getString(
                                    activity!!,
                                    getString(R.string.something_went_wrong)
                                ),
                                activity
                            )
                        }
                    })
            } else {
                GarsanixUtils.showSnackBar(
                    GarsanixUtils.getString(
                        activity!!,
                        getString(R.string.err_network_response)
                    ),
                    activity
                )
            }
        }
    }

    /**
     * Same id selection as payPalPaymentPayouts, plus the stored profile's history_id.
     */
    private fun payPalPayoutsForRecurring(tip: Float,paypalModel: PaypalModel?): Observable<CommonModel> {
        val apiServices = APIServices()
        if (paypalModel != null) {
            if (paypalModel.response!!.id != null) {
                return apiServices.apiInterface.confirmPaypalPayoutsForRecurring(
                    userData.promocode_id,
                    tip,
                    requestId,
                    spProfileData.history_id, paypalModel.response!!.id
                )
            } else {
                return apiServices.apiInterface.confirmPaypalPayoutsForRecurring(
                    userData.promocode_id,
                    tip,
                    requestId,
                    spProfileData.history_id, null
                )
            }

        } else {
            return apiServices.apiInterface.confirmPaypalPayoutsForRecurring(
                userData.promocode_id,
                tip,
                requestId,
                spProfileData.history_id, null
            )
        }
    }

    /**
     * Confirms a recurring payment by the saved payment method; the success path matches
     * callPaypalPaymentApiRecurring.
     */
    private fun callConfirmPaymentForRecurring(tip: Float) {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            confirmRecurringPayment(tip)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(model: CommonModel?) {
                        model?.let {
                            if (model.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // Update the request in Firebase with status 6
                                val requestModel =
                                    FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        ServerValue.TIMESTAMP,
                                        0,
                                        totalTimeInMiliSeconds,
                                        6
                                    )
                                FirebaseHelper.addRequestModel(requestId, requestModel)
                                requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                    View.VISIBLE
                                // Show the success alert
                                alertSuccess(model.message, "recurring")
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(model.message, activity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable?) {
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", e.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                activity!!,
                                getString(R.string.something_went_wrong)
                            ),
                            activity
                        )
                    }
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)),
                activity
            )
        }
    }

    /**
     * Loads the logged-in user from preferences again instead of using userData, and sends
     * promocode_id and tip as strings.
     */
    private fun confirmRecurringPayment(tip: Float): Observable<CommonModel> {
        val loggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        val apiServices = APIServices()
        return apiServices.apiInterface.confirmPaymentForRecurring(
            loggedInUser.promocode_id.toString(),
            tip.toString(), requestId, spProfileData.history_id
        )
    }

    /**
     * Opens the card screen on top of this one without popping it, passing amounts, timing fields
     * and the current server time.
     */
    private fun openAddCardAndPayFragment(
        totalAmount: Float,
        tip: Float,
        paymentDescription: String
    ) {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("request_id", requestId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putFloat("total_amount", totalAmount)
        bundle.putFloat("tip", tip)
        bundle.putLong("serviceStartTime", serviceStartTime)
        bundle.putLong("totalTimeInMls", totalTimeInMiliSeconds)
        bundle.putLong("currentServerTS", currentServerTimestamp)
        bundle.putString("recurring_type", spProfileData.recurring_type)
        bundle.putString("send_payment_description", paymentDescription)
        val addCardAndPayFragment = AddCardAndPayFragment()
        addCardAndPayFragment.arguments = bundle
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            add(R.id.frameContainer, addCardAndPayFragment)
            addToBackStack(null)
        }?.commit()
    }

    /**
     * Confirms a one-time payment; on 200 it shows the server message and the success alert.
     */
    private fun callConfirmPayment(finalAmount: Float, tip: Float) {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            confirmPayment(finalAmount, tip).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<CommonModel> {
                    if (it != null) {
                        if (it.status == 200) {
                            GarsanixUtils.showSnackBar(it.message, activity)
                            alertSuccess(it.message, "non_recurring")
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, activity)
                        }

                    }
                }, Consumer<Throwable> {
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", it.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            activity!!,
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)),
                activity
            )
        }
    }

    /**
     * Reads promocode_id from the stored user, like confirmRecurringPayment.
     */
    private fun confirmPayment(totalAmount: Float, tip: Float): Observable<CommonModel> {
        val userModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
        return APIServices().getApiInterface().confirmPayment(
            userModel.promocode_id,
            totalAmount,
            tip,
            requestId
        )
    }

    /**
     * Posts refresh_upcoming_requests while the dialog is built, before the user taps OK. The
     * dialog cannot be cancelled, so OK is the only way out.
     */
    private fun alertSuccess(message: String?, recurringType: String?) {
        val alertDialog = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.garsanix))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        // notify the upcoming requests list to refresh
        GlobalBus.getBus()
            .post(Events.FragmentActivityMessage("refresh_upcoming_requests"))
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            GarsanixUtils.getString(activity!!, getString(R.string.ok))
        ) { _, _ ->
            if (recurringType == "recurring") {
                alertDialog.dismiss()
            } else {
                openAfterPayment()
            }
        }
        alertDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result with PAYPAL_REQUEST_CODE goes to paymentConfirmed, which checks the intent
        // for a confirmation. A result with no data only dismisses the progress dialog.
        if (requestCode == PAYPAL_REQUEST_CODE) {
            Log.i("paymentExample", "Payment success.")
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

    /**
     * Reads PayPal's confirmation, converts its JSON into PaypalModel with Gson, and calls the
     * server only when the response state is approved.
     */
    private fun paymentConfirmed(data: Intent?) {
        if (data != null) {
            if (data.getParcelableExtra<PaymentConfirmation>(PaymentActivity.EXTRA_RESULT_CONFIRMATION) != null) {
                val confirm =
                    data.getParcelableExtra<PaymentConfirmation>(PaymentActivity.EXTRA_RESULT_CONFIRMATION)
                if (confirm != null) {
                    try {
                        // toString(4) only indents the JSON by four spaces; Gson reads it the same
                        // as compact text.
                        val paypalModel =
                            Gson().fromJson(confirm.toJSONObject().toString(4), PaypalModel::class.java)
                        Log.i(
                            "paymentExample", confirm.toJSONObject().toString(4)
                        )

                        val paypalResponse = paypalModel.response

                        // Any state other than approved, or a null response, sends nothing to the
                        // server.
                        if (paypalResponse?.state == "approved") {
                            // non_recurring uses the one-time call and any other type the
                            // recurring call, both with finalTip saved before PaymentActivity
                            // opened.
                            if (spProfileData.recurring_type == "non_recurring")
                                callPaypalPaymentApiForNonRecurring(
                                    finalTip,
                                    paypalModel
                                )
                            else
                                callPaypalPaymentApiRecurring(
                                    finalTip,
                                    paypalModel
                                )
                        }
                    } catch (e: JSONException) {
                        // JSONException can come from toJSONObject or toString; it is only logged,
                        // and no API call is made.
                        e.printStackTrace()
                        Log.e("paymentExample", "an extremely unlikely failure occurred: " + e.message)
                    }

                } else {
                    GarsanixUtils.dismissProgressDialog()
                }
            }
        } else {
            GarsanixUtils.dismissProgressDialog()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // no state is saved
    }

}
