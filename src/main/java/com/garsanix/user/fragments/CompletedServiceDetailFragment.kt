/*
 * Shows the details of one service request named by the fragment arguments. It loads them over
 * Retrofit/RxJava, and setupUI either hands off to the after-start or after-payment screen or
 * fills in the provider profile, payment fields and request state. From this screen the user can
 * send a new "request" or "touch" to the same provider. A successful send writes a Firebase node
 * for the new request id and moves the one shared ValueEventListener onto it; that listener
 * switches the screen to accepted when status reads -2. requestId must always name the node the
 * listener sits on, because onPause, onDestroyView and onResume add and remove it by that id.
 * Adding a card first passes fingerprint, one-time-code or dialog verification before the
 * payment-method screen opens.
 */
package com.garsanix.user.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.OTPEmailTextVerificationActivity
import com.garsanix.user.customDialogs.OTPSelectorDialog
import com.garsanix.user.customDialogs.PaymentDetailsDialog
import com.garsanix.user.customDialogs.ServiceTypeDialog
import com.garsanix.user.customDialogs.VerificationDialog
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.CompletedServiceDetailsData
import com.garsanix.user.models.CompletedServiceDetailsModel
import com.garsanix.user.models.SendRequestModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.EasyDialog
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.FingerprintDialog
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

/**
 * Expects Int arguments cat_id, provider_id and request_id. A missing key reads as 0 through
 * Bundle.getInt, and a fragment created with no arguments bundle throws at the !! in
 * onViewCreated.
 */
class CompletedServiceDetailFragment : Fragment() {

    /**
     * Logged-in user, read in onViewCreated and read again on the refresh_card_details bus
     * message. Its address country and stripe_cust_id decide whether a request may be sent, and
     * its currency_symbol formats the paid amount and the rate.
     */
    private lateinit var userData: SignUpModelData
    /**
     * Holds the last successful details answer. It stays uninitialized when the call fails or
     * returns a non-200 status, which is why the payment-summary click tests isInitialized.
     */
    private lateinit var spProfileData: CompletedServiceDetailsData

    private var categoryId: Int = 0
    private var providerId: Int = 0
    /**
     * Request code for the OTP verification activity. onActivityResult opens the payment-method
     * screen only when the returned code equals this value and the result is RESULT_OK.
     */
    private var successOTPVerification = 130
    /**
     * Starts as the request_id argument and is replaced by the id that a successful send or touch
     * call returns. Every Firebase listener add and remove keys on the current value.
     */
    private var requestId: Int = 0
    private var companyId: Int = 0
    /**
     * Tip and the payment fields below are copied from the details only in setupUI's fully
     * reviewed branch. On the pending-payment and no-review hand-offs they keep these defaults.
     */
    private var tip: Float = 0f
    /**
     * Built as country code, a space and the phone number, then given a plus prefix when it has
     * none. The dial intent uses it.
     */
    private var phoneWithCountryCode: String = ""
    private var serviceCharge = ""
    private var promocode = ""
    private var promocodeType = ""
    private var promocodeValue = ""
    private var promocodeAmountForUser: Double = 0.0
    private var otherCharge = ""
    /**
     * Sent as the "rate" parameter by both send and touch requests. It stays empty until setupUI's
     * reviewed branch copies data.rate into it.
     */
    private var rate = ""
    private var refundStatus = ""
    private var refundPercentage = ""
    private var refundValue = 0f
    private var providerName = ""
    private var providerFirstName = ""
    private var categoryName = ""
    private var categoryNameInSp = ""
    private var companyName = ""
    private lateinit var paymentDetailsDialog: PaymentDetailsDialog
    private var userDataDetails: CompletedServiceDetailsData? = null
    private var callApiForOnce = true

    /**
     * Registration happens here and is paired with the unregister in onDestroyView. A recreated
     * view therefore registers again only after the previous unregister.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_complete_booking_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tints the toolbar and sets a generic title; the reviewed branch of setupUI later
        // replaces the title with the provider's full name.
        requireView().findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.color_edf3d2))
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = GarsanixUtils.getString(requireActivity(), getString(R.string.service_detail))

        initViews()

        userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        // The !! throws when the fragment has no arguments bundle. Keys that are absent come back
        // as 0, and a request_id of 0 also keeps onResume from attaching the Firebase listener.
        categoryId = arguments!!.getInt("cat_id")
        providerId = arguments!!.getInt("provider_id")
        requestId = arguments!!.getInt("request_id")

        // Sizes the rating bar to exactly one filled-star drawable high. The !! below throws if
        // the drawable cannot be loaded.
        val drawableHeight: Int? = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)?.intrinsicHeight
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).layoutParams.height = drawableHeight!!

        // The answer is delivered through the main-thread scheduler, so it cannot run before this
        // method returns. Every click listener set below is therefore in place before setupUI
        // touches the views.
        doGetProviderProfile()

        // Call and chat start dimmed and disabled. Only the accepted state turns them on.
        setStatusForCallChat(false)

        // This reads spProfileData, which is set only after the profile call succeeds with status
        // 200. A tap before that call has completed, or after it failed, shows nothing.
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).setOnClickListener {
            if (!::spProfileData.isInitialized) return@setOnClickListener
            // The three constructor calls differ only in their last arguments. A recurring service
            // passes false with an empty description. Otherwise true is passed with the
            // description, or with "" when the description is null. Commas are stripped from the
            // service charge, so "1,250.00" reaches the dialog as "1250.00".
            if (spProfileData.recurring_type == "recurring") {
                paymentDetailsDialog = PaymentDetailsDialog(requireActivity(), requireContext(), serviceCharge.replace(",", ""), otherCharge, tip, promocode,
                        promocodeType, promocodeValue.toFloat(), refundStatus, refundPercentage, refundValue, true, spProfileData.recurring_type,
                        false, "", promocodeAmountForUser)
                paymentDetailsDialog.showDialog()
            } else {
                if (spProfileData.description == null) {
                    paymentDetailsDialog = PaymentDetailsDialog(requireActivity(), requireContext(), serviceCharge.replace(",", ""), otherCharge, tip, promocode,
                            promocodeType, promocodeValue.toFloat(), refundStatus, refundPercentage, refundValue, true, spProfileData.recurring_type,
                            true, "", promocodeAmountForUser)
                    paymentDetailsDialog.showDialog()
                } else {
                    paymentDetailsDialog = PaymentDetailsDialog(requireActivity(), requireContext(), serviceCharge.replace(",", ""), otherCharge, tip, promocode,
                            promocodeType, promocodeValue.toFloat(), refundStatus, refundPercentage, refundValue, true, spProfileData.recurring_type,
                            true, spProfileData.description, promocodeAmountForUser)
                    paymentDetailsDialog.showDialog()
                }
            }
        }

        // Opens a small popup attached to the info icon. It uses a transparent outside colour,
        // gravity 0 and side margins of 24, and closes on an outside tap.
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_info).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val view = View.inflate(requireActivity(), R.layout.dialog_touch_info, null)
                val dialog = EasyDialog(requireContext()).setLayout(view).setOutsideColor(ContextCompat.getColor(requireActivity(),
                        android.R.color.transparent)).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.more_transparent))
                        .setLocationByAttachedView(requireView().findViewById<AppCompatImageView>(R.id.iv_touch_info))
                        .setGravity(0)
                        .setTouchOutsideDismiss(true)
                        .setMatchParent(false)
                        .setMarginLeftAndRight(24, 24)
                dialog.show()
            }
        })

        // Opens reviews for this provider. The company id and name are set early in setupUI, but
        // providerFirstName is set only in its reviewed branch and stays empty otherwise. The new
        // fragment is added, not replaced, so this fragment's view and Firebase listener stay
        // alive underneath.
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener {
            val fragment = ReviewFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            bundle.putString("company_id", companyId.toString())
            bundle.putString("company_name", companyName)
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.add(R.id.frameContainer, fragment)?.commit()
        }

        // The work-history link is shown only for recurring services, and setupUI hides it
        // otherwise. It passes the current requestId, which a new send or touch may already have
        // replaced.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setOnClickListener {
            val fragment = WorkHistoryFragment()
            val bundle = Bundle()
            bundle.putInt("request_id", requestId)
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.add(R.id.frameContainer, fragment)?.commit()
        }

        // Users whose address country is exactly "Mexico" or the accented spelling skip the card
        // requirement. Anyone else needs a non-empty stripe_cust_id. For example, a user elsewhere
        // with an empty id sees the add-card prompt and no service-type dialog.
        requireView().findViewById<AppCompatTextView>(R.id.btn_touch).setOnClickListener {
            if (userData.useraddress.country == "Mexico") {
                showTouchRequestDialog()
            } else if (userData.useraddress.country == "M\u00e9xico") {
                showTouchRequestDialog()
            } else if (userData.stripe_cust_id.isNotEmpty()) {
                showTouchRequestDialog()
            } else {
                showAlertForAddCard()
            }
        }
        // Chat is reachable only while setStatusForCallChat(true) has enabled the icon, which
        // happens in the accepted state.
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener {
            val fragment = ChatFragment()
            val bundle = Bundle()
            bundle.putInt("provider_id", providerId)
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.add(R.id.frameContainer, fragment)?.commit()
        }

        // ACTION_DIAL only fills in the dialer, so no call permission is needed. Before setupUI
        // runs the number is empty, but the icon stays disabled until a request is accepted.
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
            startActivity(intent)
        }

        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).setOnClickListener {
        }

        // Applies the same country and card check as the touch button, but leads to a "request"
        // rather than a "touch".
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).setOnClickListener {
            if (userData.useraddress.country == "Mexico") {
                showServiceReqDialog()
            } else if (userData.useraddress.country == "M\u00e9xico") {
                showServiceReqDialog()
            } else if (userData.stripe_cust_id.isNotEmpty()) {
                showServiceReqDialog()
            } else {
                showAlertForAddCard()
            }
        }

        // Shows an explanatory popup attached to the touch-request icon. Unlike the info popup, it
        // spans the full width inside its 24-unit margins.
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).setOnClickListener {
            val view = View.inflate(requireActivity(), R.layout.dialog_touch_request, null)
            val dialog = EasyDialog(requireContext()).setLayout(view).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.more_transparent))
                    .setLocationByAttachedView(requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request))
                    .setGravity(0)
                    .setMatchParent(true)
                    .setTouchOutsideDismiss(true)
                    .setMarginLeftAndRight(24, 24)
            dialog.show()
        }
    }

    /**
     * Maps the label picked in the dialog to the recurring_type parameter by comparing it with the
     * plain string resources. A label matching neither resource sends nothing.
     */
    private fun showTouchRequestDialog() {
        var serviceTypeDialog = ServiceTypeDialog(requireActivity(), requireContext())
        serviceTypeDialog.setOnItemClick(object : ServiceTypeDialog.OnItemClick {
            override fun onItemClick(serviceType: String) {
                if (serviceType == getString(R.string.recurring_service)) {
                    doTouchRequest("recurring")
                } else if (serviceType == getString(R.string.one_time_service)) {
                    doTouchRequest("non_recurring")
                }
            }
        })
        serviceTypeDialog.showDialog()


    }

    /**
     * Same label mapping as showTouchRequestDialog, but the result goes to callSendRequest, which
     * posts type "request".
     */
    private fun showServiceReqDialog() {
        var serviceTypeDialog = ServiceTypeDialog(requireActivity(), requireContext())
        serviceTypeDialog.setOnItemClick(object : ServiceTypeDialog.OnItemClick {
            override fun onItemClick(serviceType: String) {
                if (serviceType == getString(R.string.recurring_service)) {
                    callSendRequest("recurring")
                } else if (serviceType == getString(R.string.one_time_service)) {
                    callSendRequest("non_recurring")
                }
            }
        })
        serviceTypeDialog.showDialog()

    }

    /**
     * Sets all static labels through GarsanixUtils.getString. It runs again on the refresh_language
     * bus message, so every label that must follow a language switch belongs here.
     */
    private fun initViews() {
        // The view must already exist, since every label here is found through requireView.
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_detail).text = GarsanixUtils.getString(requireActivity(), getString(R.string.work_detail))

        val fullContent = GarsanixUtils.getString(requireActivity(), getString(R.string.work_history))

        val txtclick = requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
        // LinkMovementMethod lets the span-bearing text react to touches; the tap itself is
        // handled by the click listener set in onViewCreated.
        txtclick.movementMethod = LinkMovementMethod.getInstance()
        // Setting the text with BufferType.SPANNABLE makes getText return a Spannable, and the
        // cast on the next line depends on that.
        txtclick.setText(fullContent, TextView.BufferType.SPANNABLE)
        val str: Spannable = txtclick.text as Spannable

        // A string's indexOf of itself is always 0, so the underline runs from 0 to the full
        // length. A 12-character label, for example, is underlined over 0..12.
        str.setSpan(UnderlineSpan(), fullContent.indexOf(fullContent), fullContent.indexOf(fullContent) + fullContent.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        requireView().findViewById<AppCompatTextView>(R.id.txt_start_date).text = GarsanixUtils.getString(requireActivity(), getString(R.string.start_date))
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text = GarsanixUtils.getString(requireActivity(), getString(R.string.start_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time_recurring).text = GarsanixUtils.getString(requireActivity(), getString(R.string.start_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_end_time_recurring).text = GarsanixUtils.getString(requireActivity(), getString(R.string.end_time))

        requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_service_start_date).text = GarsanixUtils.getString(requireActivity(), getString(R.string.recurring_service_start_date))
        requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_service_end_date).text = GarsanixUtils.getString(requireActivity(), getString(R.string.recurring_service_end_date))

        requireView().findViewById<AppCompatTextView>(R.id.txt_duration).text = GarsanixUtils.getString(requireActivity(), getString(R.string.duration))
        requireView().findViewById<AppCompatTextView>(R.id.txt_paid_amount).text = GarsanixUtils.getString(requireActivity(), getString(R.string.paid_amount))

        val fullContentpayment = GarsanixUtils.getString(requireActivity(), getString(R.string.view_payment_summary))

        val txtclickPayment = requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary)
        txtclickPayment.movementMethod = LinkMovementMethod.getInstance()
        txtclickPayment.setText(fullContentpayment, TextView.BufferType.SPANNABLE)
        val strPayppayment: Spannable = txtclickPayment.text as Spannable

        // Same whole-string underline as the work-history link, applied to the payment-summary
        // label.
        strPayppayment.setSpan(UnderlineSpan(), fullContentpayment.indexOf(fullContentpayment), fullContentpayment.indexOf(fullContentpayment) + fullContentpayment.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).text = GarsanixUtils.getString(requireActivity(), getString(R.string.send_service_req))
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).text = GarsanixUtils.getString(requireActivity(), getString(R.string.req_pending))
        requireView().findViewById<AppCompatTextView>(R.id.btn_touch).text = GarsanixUtils.getString(requireActivity(), getString(R.string.touch))
    }

    /**
     * Sends a "request" to the provider. The network call runs on the io scheduler and its result
     * on the main thread. On status 200 the new request id replaces requestId, its Firebase node
     * is seeded, and, while the fragment is still added, the pending layout is shown and the
     * listener is attached to the new node.
     */
    private fun callSendRequest(recurringType: String) {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            sendRequest(recurringType).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<SendRequestModel> { response ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, activity)

                                // Later listener removal in onPause, onDestroyView and
                                // openAfterStartFragment uses this new id, so the listener onResume
                                // put on the old id is detached first.
                                FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                                // From here on requestId names the new request. onPause,
                                // onDestroyView, onResume and openAfterStartFragment all use it.
                                requestId = response.data.request_id
                                // Seeds the new node with these six values. The listener changes
                                // the screen only when the node's status later reads -2.
                                val firebaseRequestModel = FirebaseRequestModel(0, 0, 0, 0, 0, -3)
                                FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                // The request and its node stand even when the user has left the
                                // screen; only the views are gone then.
                                if (!isAdded) return@Consumer

                                // changeRequestStatus must run before the listener attaches: if
                                // the node were missing, the listener's first callback would
                                // restore the send layout.
                                changeRequestStatus()
                                doValueEventForTimer(requestId)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }
                            , Consumer<Throwable> { error ->
                        GarsanixUtils.dismissProgressDialog()
                        // The progress dialog is dismissed before the isAdded check, so it closes
                        // even when the user has already left the screen.
                        if (!isAdded) return@Consumer
                        Log.e("API error", error.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                    })
        } else {
            // When offline nothing is sent and requestId stays unchanged.
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }


    /**
     * Shows the pending state. The available-provider layout is set first, then the send button
     * and touch icon are hidden and the pending button shown. The result is a visible bottom bar
     * showing only the pending button, with the touch row hidden.
     */
    private fun changeRequestStatus() {
        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE

        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
        // The send button is faded to alpha 0. Any later return to the send layout must raise it
        // back to 1, as the listener's missing-node branch does.
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(0f)
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(1f)

        setStatusForCallChat(false)
    }

    /**
     * Shows the accepted state. The bottom bar and touch row are hidden, the accepted text is
     * shown, and call and chat are enabled.
     */
    private fun changeRequestStatusToAccepted() {
        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text = GarsanixUtils.getString(requireActivity(), getString(R.string.req_accept))
        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
        setStatusForCallChat(true)
        // Other bus subscribers reload their upcoming-request lists on this message; this
        // fragment's own message() handler ignores it.
        GlobalBus.getBus().post(Events.FragmentActivityMessage("refresh_upcoming_requests"))
    }

    /**
     * Posts to the same endpoint as touchRequest with type "request". The provider id, category
     * id, rate and recurring_type come from fields, so rate is empty unless setupUI reached its
     * reviewed branch.
     */
    private fun sendRequest(recurringType: String): Observable<SendRequestModel> {
        val params = HashMap<String, String>()
        params.put("sp_user_id", providerId.toString())
        params.put("type", "request")
        params.put("category_id", categoryId.toString())
        params.put("rate", rate)
        params.put("recurring_type", recurringType)

        return APIServices().apiInterface.makerequesttosp(params)
    }

    /**
     * Loads the details for requestId and passes a status-200 answer to setupUI. A non-200 status
     * shows the server message, and a thrown error logs it and shows a generic message.
     */
    private fun doGetProviderProfile() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            providerProfile().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<CompletedServiceDetailsModel> { response ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // An answer that arrives after the user has left the screen has no
                                // view to fill.
                                if (!isAdded) return@Consumer
                                // Stored before setupUI so the payment-summary click can read it
                                // even if setupUI hands off to another screen.
                                spProfileData = response.data
                                setupUI(response.data)

                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }
                            , Consumer<Throwable> { error ->
                        GarsanixUtils.dismissProgressDialog()
                        if (!isAdded) return@Consumer
                        Log.e("API error", error.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Sends only the request id; provider and category come from the arguments, not from this
     * call.
     */
    private fun providerProfile(): Observable<CompletedServiceDetailsModel> {

        val params = HashMap<String, String>()
        params.put("request_id", requestId.toString())

        return APIServices().apiInterface.getCompletedServiceDetailsForUser(params)
    }

    /**
     * Turns the details answer into screen state. Company, phone and category fields are copied
     * first. Pending payment opens the after-start screen, and a missing review opens the
     * after-payment screen; both return early. Only a paid and reviewed request fills the profile,
     * payment fields, rate and request buttons.
     */
    private fun setupUI(data: CompletedServiceDetailsData) {
        this.userDataDetails = data

        // For a country_code of "44" and a phone of "1234" this gives "44 1234". The reviewed
        // branch later adds the plus prefix.
        this.phoneWithCountryCode = data.country_code + " " + data.phone
        this.companyId = data.company_id
        this.companyName = data.company_name
        this.categoryName = data.category_name
        this.categoryNameInSp = data.category_name_sp
        this.promocodeAmountForUser = data.promocode_amount_for_user

        // Recurring services show the recurring start and end dates and the work-history link.
        // starttime and endtime are parsed with toLong, which throws on non-numeric text, and an
        // empty endtime is shown as "-".
        if (data.recurring_type == "recurring") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_recurring_service_completed).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_start_time_completed).text = GarsanixUtils.getDateTimeFirebase(data.starttime.toLong(), "MMM dd, yyyy")
            if (data.endtime == "") {
                requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_end_time_completed).text = "-"
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_end_time_completed).text = GarsanixUtils.getDateTimeFirebase(data.endtime.toLong(), "MMM dd, yyyy")
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_service_completed).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
        }

        // An empty company name hides the company line, and any other value is shown as given.
        if (data.company_name == "") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text = data.company_name
        }

        // Payment still pending
        if (data.payment_status == getString(R.string.pending)) {
            // Both hand-offs return before the payment fields, rate and provider name are set, so
            // those stay at their defaults on this instance.
            openAfterStartFragment()
            return

        } else {
            // Review not submitted yet
            if (data.review_submitted == getString(R.string.no)) {
                openAfterPayment()
                return

            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_service_ongoing).visibility = View.GONE

                // These fields feed the PaymentDetailsDialog opened from the payment-summary link.
                serviceCharge = data.labour_amount
                promocode = data.promocode
                promocodeType = data.promocode_type
                promocodeValue = data.promocode_value
                otherCharge = data.other_amount
                tip = data.tip
                refundStatus = data.refund_status
                refundStatus = data.refund_status
                refundPercentage = data.refund_percentage
                refundValue = data.refund_amount

                // Adds the plus resource only when it appears nowhere in the number, so "44 1234"
                // becomes "+44 1234" with the usual resource, and a number that already has it is
                // left unchanged.
                if (!phoneWithCountryCode.contains(getString(R.string.plus))) {
                    phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
                }
                requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile).setImageURI(data.profile_image)
                requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(R.string.fullname, data.first_name, data.last_name)

                providerName = data.first_name
                providerFirstName = data.first_name

                requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.fullname, data.first_name, data.last_name)
                requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating = data.average_rating.toFloat()

                // Above five reviews the count is rounded by roundUp5 and shown with the plus
                // wording. Exactly one review uses the singular form, and 0 or 2 to 5 use the
                // plural form.
                if (data.total_reviews > 5) {
                    requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.plus_reviews, GarsanixUtils.roundUp5(data.total_reviews.toDouble()).toString())

                } else {
                    if (data.total_reviews == 1) {
                        requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_review, data.total_reviews.toString())
                    } else {
                        requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_reviews, data.total_reviews.toString())
                    }
                }

                // The duration text is parsed as a Double and rounded to the nearest whole value,
                // so "90.6" becomes 91 before being formatted.
                val time = java.lang.Math.round(data.duration.toDouble())
                requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = GarsanixUtils.getDuration(time, requireContext())
                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text = getString(R.string.dollar_price, userData.currency_symbol, data.paid_amount)

                // Kept as text so that later send and touch requests can post it as the "rate"
                // parameter.
                rate = data.rate.toString()

                requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(R.string.rate_per_hour, userData.currency_symbol, data.rate.toString())
                requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = GarsanixUtils.getDateFromTimestamp(data.datetime.toLong(), "MMM dd, yyyy")
                requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = GarsanixUtils.getDateFromTimestamp(data.datetime.toLong(), "hh:mm a")
                requireView().findViewById<AppCompatTextView>(R.id.tv_start_time_completed).text = GarsanixUtils.getDateFromTimestamp(data.datetime.toLong(), "hh:mm a")
                if (data.endtime == "") {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_end_time_completed).text = "-"
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_end_time_completed).text = GarsanixUtils.getDateTimeFirebase(data.endtime.toLong(), "hh:mm a")
                }

                // In Spanish the Spanish category name is used when it is non-null; every other
                // language uses the plain category name.
                if (GarsanixApplication.selectedLang == "es") {

                    if (categoryNameInSp != null) {
                        requireView().findViewById<AppCompatTextView>(R.id.tv_category).text = categoryNameInSp
                    } else {
                        requireView().findViewById<AppCompatTextView>(R.id.tv_category).text = categoryName
                    }
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_category).text = categoryName
                }

                // Maps request type and status onto the layout. A pending touch shows "awaiting
                // touch back", and a pending request shows the pending button. An accepted or
                // not-started request shows the accepted state. Any other pair leaves the layout
                // unchanged. The availability switch below may then override this.
                if (data.request_type == getString(R.string.touch_small) && data.status == getString(R.string.pending)) { // awaiting touch back
                    changeTouchStatus()

                } else if (data.request_type == getString(R.string.request) && data.status == getString(R.string.pending)) { // req pending
                    changeRequestStatus()
                } else if (data.request_type == getString(R.string.request) && data.status == getString(R.string.accepted)) { // req accept
                    changeRequestStatusToAccepted()
                } else if (data.request_type == getString(R.string.request) && data.status == getString(R.string.not_started)) { // req accept
                    changeRequestStatusToAccepted()
                }


                // Availability value 2 shows a red dot and reveals the touch row only when no
                // request type or status exists. Value 1 resets to the send layout and then
                // reapplies the status mapping. Value 0 shows a grey dot, the touch row and no
                // bottom bar before reapplying it. Any other value changes nothing here.
                when (data.is_available.toInt()) {
                    2 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.circle_red)
                        if (data.request_type.isEmpty() && data.status.isEmpty()) {
                            requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.VISIBLE
                        }

                    }
                    1 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.online_user)
                        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.VISIBLE
                        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
                        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
                        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
                        if (data.request_type == getString(R.string.touch_small) && data.status == getString(R.string.pending)) { // awaiting touch back
                            changeTouchStatus()

                        } else if (data.request_type == getString(R.string.request) && data.status == getString(R.string.pending)) { // req pending
                            changeRequestStatus()
                        } else if (data.request_type == getString(R.string.request) && data.status == getString(R.string.accepted)) { // req accept
                            changeRequestStatusToAccepted()
                        }
                    }
                    0 -> {
                        requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.grey_circle)
                        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.GONE

                        if (data.request_type == getString(R.string.touch_small) && data.status == getString(R.string.pending)) { // awaiting touch back
                            changeTouchStatus()

                        } else if (data.request_type == getString(R.string.request) && data.status == getString(R.string.pending)) { // req pending
                            changeRequestStatus()
                        } else if (data.request_type == getString(R.string.request) && data.status == getString(R.string.accepted)) { // req accept
                            changeRequestStatusToAccepted()
                        }

                    }

                }
            }
        }
    }

    /**
     * Pops the top back-stack entry, then adds the after-payment screen with its own back-stack
     * entry. request_id goes as a String here while the ids go as Ints, so the receiver must read
     * it with getString.
     */
    private fun openAfterPayment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())
        val afterPaymentFragment = AfterPaymentFragment()
        afterPaymentFragment.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer, afterPaymentFragment)
                ?.addToBackStack(null)?.commit()

    }

    /**
     * Same flow as callSendRequest, but posts type "touch" and shows the awaiting-touch-back state
     * instead of the pending button.
     */
    private fun doTouchRequest(recurringType: String) {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            touchRequest(recurringType).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<SendRequestModel> { response ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, activity)

                                // Detaches the listener from the old id before requestId changes,
                                // so later removals by the new id still find it.
                                FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                                requestId = response.data.request_id

                                val firebaseRequestModel = FirebaseRequestModel(0, 0, 0, 0, 0, -3)
                                FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                if (!isAdded) return@Consumer

                                changeTouchStatus()
                                doValueEventForTimer(requestId)

                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }
                            , Consumer<Throwable> { error ->
                        GarsanixUtils.dismissProgressDialog()
                        if (!isAdded) return@Consumer
                        Log.e("API error", error.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Same endpoint and parameters as sendRequest, differing only in type "touch".
     */
    private fun touchRequest(recurringType: String): Observable<SendRequestModel> {
        val params = HashMap<String, String>()
        params.put("sp_user_id", providerId.toString())
        params.put("type", "touch")
        params.put("category_id", categoryId.toString())
        params.put("rate", rate)
        params.put("recurring_type", recurringType)

        return APIServices().apiInterface.makerequesttosp(params)
    }

    /**
     * Shows the awaiting-touch-back state. The bottom bar and touch row are hidden, the status
     * text is shown, and call and chat stay disabled.
     */
    private fun changeTouchStatus() {
        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text = GarsanixUtils.getString(requireActivity(), getString(R.string.awaiting_touch_back))
        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
        setStatusForCallChat(false)
    }


    /**
     * Removing before adding keeps at most one registration of this listener on the node, even
     * when onResume and a new request both call here.
     */
    private fun doValueEventForTimer(requestId: Int) {
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(requestIdValueEventListner)
    }

    /**
     * One shared instance, so removal by reference works wherever requestId is known. Removal in
     * onPause and onDestroyView keeps callbacks from reaching requireView after the view is gone.
     */
    private val requestIdValueEventListner: ValueEventListener = object : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            // Failed to read value
        }

        // An existing node with a status child of -2 switches to the accepted state. An existing
        // node with any other status changes nothing. A missing node restores the send-request
        // layout.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {

                    val requestModel = dataSnapshot.getValue(FirebaseRequestModel::class.java)

                    if (requestModel != null) {
                        if (dataSnapshot.hasChild("status")) {
                            if (requestModel.status == -2) {
                                changeRequestStatusToAccepted()
                            }
                        }
                    }

                }
            } else {
                // The send button is faded back to alpha 1 because changeRequestStatus faded it to
                // 0 when the request went pending.
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(1f)
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(0f)

                // Other subscribers reload their upcoming-request lists once the node no longer
                // exists.
                GlobalBus.getBus().post(Events.FragmentActivityMessage("refresh_upcoming_requests"))
            }
        }
    }

    /**
     * Ends the bus registration made in onCreateView and detaches the listener from the current
     * request node.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    /**
     * Detaches the listener while the fragment is in the background; onResume attaches it again.
     */
    override fun onPause() {
        super.onPause()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    /**
     * Runs after onViewCreated, so requireView is safe inside the listener. A non-zero request_id
     * argument is therefore watched from the first resume, even before any new request is sent.
     */
    override fun onResume() {
        super.onResume()
        if (requestId != 0) {
            doValueEventForTimer(requestId)
        }
    }


    /**
     * Enabled icons get full alpha and disabled ones 0.7. A disabled view does not deliver clicks,
     * so the chat and dial listeners fire only when visible is true.
     */
    private fun setStatusForCallChat(visible: Boolean) {
        if (visible) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_chat).animate().alpha(1f)
            requireView().findViewById<AppCompatImageView>(R.id.iv_phone).animate().alpha(1f)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_chat).animate().alpha(0.7f)
            requireView().findViewById<AppCompatImageView>(R.id.iv_phone).animate().alpha(0.7f)
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).isEnabled = visible
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).isEnabled = visible
    }

    /**
     * The prompt cannot be dismissed by back or an outside tap. Cancel only closes it, and Add
     * leads to verification through checkForPasswords.
     */
    private fun showAlertForAddCard() {
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.garsanix))
        alertDialog.setMessage(GarsanixUtils.getString(requireActivity(), getString(R.string.add_card_before_request)))
        alertDialog.setCancelable(false)

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GarsanixUtils.getString(requireActivity(), getString(R.string.Cancel)), DialogInterface.OnClickListener { _, _ ->
            alertDialog.dismiss()
        })
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, GarsanixUtils.getString(requireActivity(), getString(R.string.Add)), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                alertDialog.dismiss()
                checkForPasswords()
            }
        })
        alertDialog.show()
    }

    /**
     * Verifies the user before the card screen opens. Fingerprint is offered only when the
     * hardware exists, prints are enrolled and the user's fingerprint setting is yes. A social
     * sign-up (social_signup 1) picks from a code selector. Other users get the fingerprint dialog
     * directly, or the verification dialog instead.
     */
    private fun checkForPasswords() {
        if (GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)!!.social_signup == 1) {
            val userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

            val fingerprintManager = FingerprintManagerCompat.from(requireContext())

            if (fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()
                    && userData!!.usersetting.fingerprint_facial_setting == getString(R.string.yes)) {
                // The last argument tells the selector whether to offer fingerprint. Fingerprint
                // opens the fingerprint dialog, Text Message sends a phone code, and any other
                // choice sends an email code.
                val otpDialog = OTPSelectorDialog(requireActivity(), requireContext(), GarsanixUtils.getString(requireActivity(), getString(R.string.please_select_a_process_to_verify)), true)
                otpDialog.showDialog()

                otpDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
                    override fun onItemClick(string: String) {
                        if (string == getString(R.string.Fingerprint)) {
                            showFingerprintAuth()
                        } else if (string == getString(R.string.Text_Message)) {
                            val intent = Intent(requireContext(), OTPEmailTextVerificationActivity::class.java)
                            intent.putExtra("activity", "new_signup_activity")
                            intent.putExtra("otp_type", "phone")
                            // The result comes back in onActivityResult under
                            // successOTPVerification.
                            startActivityForResult(intent, successOTPVerification)
                        } else {
                            val intent = Intent(requireContext(), OTPEmailTextVerificationActivity::class.java)
                            intent.putExtra("activity", "new_signup_activity")
                            intent.putExtra("otp_type", "email")
                            startActivityForResult(intent, successOTPVerification)
                        }
                    }
                })
            } else {
                // Same choice handling as above, but the selector is built without the fingerprint
                // option and with a send-code title.
                val otpDialog = OTPSelectorDialog(requireActivity(), requireContext(), GarsanixUtils.getString(requireActivity(), getString(R.string.send_ver_code_to)), false)
                otpDialog.showDialog()
                otpDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
                    override fun onItemClick(string: String) {
                        if (string == getString(R.string.Fingerprint)) {
                            showFingerprintAuth()
                        } else if (string == getString(R.string.Text_Message)) {
                            val intent = Intent(requireContext(), OTPEmailTextVerificationActivity::class.java)
                            intent.putExtra("activity", "new_signup_activity")
                            intent.putExtra("otp_type", "phone")
                            startActivityForResult(intent, successOTPVerification)
                        } else {
                            val intent = Intent(requireContext(), OTPEmailTextVerificationActivity::class.java)
                            intent.putExtra("activity", "new_signup_activity")
                            intent.putExtra("otp_type", "email")
                            startActivityForResult(intent, successOTPVerification)
                        }
                    }
                })
            }
        } else {
            val userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

            val fingerprintManager = FingerprintManagerCompat.from(requireContext())

            if (fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()
                    && userData!!.usersetting.fingerprint_facial_setting == getString(R.string.yes)) {
                val fingerPrintDialog = FingerprintDialog.newInstance(GarsanixUtils.getString(requireActivity(), requireActivity().getString(R.string.unlock_garsanix)), GarsanixUtils.getString(requireActivity(), requireActivity().getString(R.string.confirm_your_fingerprint)),
                        object : FingerprintDialog.OnDialogClickListener {
                            override fun onAuthenticated() {
                                // Successful fingerprint authentication goes straight to the
                                // payment-method screen.
                                openPaymentMethodFragment()
                            }

                            override fun onError() {

                            }

                            // Cancelling the fingerprint dialog falls back to the verification
                            // dialog.
                            override fun onCancel() {
                                val verificationDialog = VerificationDialog(requireActivity(), requireActivity(), PaymentMethodFragment(), CompletedServiceDetailFragment())
                                verificationDialog.showDialog()
                            }
                        })
                fingerPrintDialog.show(requireActivity().supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
            } else {
                val verificationDialog = VerificationDialog(requireActivity(), requireActivity(), PaymentMethodFragment(), CompletedServiceDetailFragment())
                verificationDialog.showDialog()
            }
        }
    }

    /**
     * Only successful authentication opens the payment-method screen; error and cancel leave the
     * user on this screen.
     */
    private fun showFingerprintAuth() {
        val fingerPrintDialog = FingerprintDialog.newInstance(GarsanixUtils.getString(requireActivity(), requireActivity().getString(R.string.unlock_garsanix)), GarsanixUtils.getString(requireActivity(), requireActivity().getString(R.string.confirm_your_fingerprint)),
                object : FingerprintDialog.OnDialogClickListener {
                    override fun onError() {
                    }

                    override fun onCancel() {
                    }

                    override fun onAuthenticated() {
                        openPaymentMethodFragment()
                    }
                })
        fingerPrintDialog.show(requireActivity().supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled verification, leaves the screen as it is.
        if (requestCode == successOTPVerification && resultCode == Activity.RESULT_OK) {
            openPaymentMethodFragment()
        }
    }

    /**
     * Adds the payment-method screen over this one with task_for set to update_card_details.
     * message() reloads userData on refresh_card_details, which lets the card check see a new
     * stripe_cust_id.
     */
    private fun openPaymentMethodFragment() {
        val fragment = PaymentMethodFragment()
        val bundle = Bundle()
        bundle.putString("task_for", "update_card_details")
        fragment.arguments = bundle
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer, fragment)
                ?.addToBackStack(null)?.commit()
    }


    /**
     * Runs for each bus post while registered, between onCreateView and onDestroyView.
     * refresh_card_details reloads the user, and the language message resets the labels. Every
     * other message, including refresh_upcoming_requests, is ignored here.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == "refresh_card_details") {
            userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)!!
        }
        else if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }

    }

    /**
     * Detaches the listener before leaving, because this fragment is popped and its requestId will
     * no longer be watched. It then pops the top back-stack entry and adds the after-start screen
     * with the category details.
     */
    private fun openAfterStartFragment() {

        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("cat_name_sp", categoryNameInSp)
        val afterStartFragment = AfterStartWorkFragment()
        afterStartFragment.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer, afterStartFragment)
                ?.addToBackStack(null)?.commit()
    }
}
