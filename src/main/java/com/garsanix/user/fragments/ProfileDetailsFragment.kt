package com.garsanix.user.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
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
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.OTPEmailTextVerificationActivity
import com.garsanix.user.adapter.SPCategoriesAdapter
import com.garsanix.user.adapter.SPProfilePhotosAdapter
import com.garsanix.user.customDialogs.OTPSelectorDialog
import com.garsanix.user.customDialogs.ServiceTypeDialog
import com.garsanix.user.customDialogs.VerificationDialog
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SPProfileModel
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

import java.util.HashMap

import org.greenrobot.eventbus.Subscribe

/**
 * Holds the profile and request state in plain fields that survive between callbacks. Most fields
 * start empty or 0 and are only filled when setupUI runs after the profile call succeeds, so
 * handlers that fire earlier see those defaults.
 */
class ProfileDetailsFragment : Fragment() {
    /**
     * Both ids come from the arguments in onViewCreated. A missing key leaves 0, because
     * Bundle.getInt defaults to 0. They are sent as strings in every request body and passed on to
     * the review, chat, after-start and after-payment screens.
     */
    private var providerId = 0
    private var categoryId = 0
    /**
     * Assigned in onViewCreated before any click handler can run, and reloaded by message on
     * refresh_card_details. Read for the address country and stripe_cust_id in the request gate,
     * and for currency_symbol in the rate text.
     */
    private lateinit var userData: SignUpModelData

    /**
     * Request code for OTPEmailTextVerificationActivity. onActivityResult opens the payment method
     * screen only when this code comes back with RESULT_OK.
     */
    private var successOTPVerification = 130 //request code for activity result..
    /**
     * Raw status from the profile response. setupUI, onResume and callCancelSentRequest compare it
     * against string resources to choose layouts. It stays empty until the profile loads.
     */
    private var serviceStatus = ""
    /**
     * Chosen in setupUI from the spcategories entry whose category_id equals categoryId, falling
     * back to data.category_name. It is handed to the after-start and after-payment screens as
     * cat_name.
     */
    private var categoryName = ""
    private var providerFirstName = ""
    /**
     * String form of data.rate, set in setupUI and sent as "rate" in both the request and touch
     * bodies. Until the profile loads it is empty.
     */
    private var rate = ""
    /**
     * 0 means no request is known; alertCancelRequest refuses to cancel in that case. Any non-zero
     * value keys the Firebase node that doValueEventForTimer follows and is the id sent by
     * cancelRequest.
     */
    private var requestId = 0 //this variable is used into firebase
    /**
     * Built in setupUI and dialled by the iv_phone handler. Before the profile loads it is empty,
     * so the dialer opens with no number.
     */
    private var phoneWithCountryCode = ""
    /**
     * Copied from the profile in setupUI and passed to ReviewFragment together with companyId.
     */
    private var companyName = ""

    //Fragment from where the current fragment is open firsttime.
    private var fragmentScreenName = ""

    /**
     * Integer copy of data.is_available kept for callCancelSentRequest, which rebuilds the button
     * layout per availability after a cancel. The layouts cover 0, 1 and 2; any other value leaves
     * the views as they are.
     */
    private var providerIsAvailable = 0

    /**
     * Registration on the bus happens here, before the view exists, and is undone in
     * onDestroyView. As a result, message can only run while this fragment has a view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.bus.register(this)
        return inflater.inflate(R.layout.fragment_profile_detail, container, false)
    }

    /**
     * Order matters here: initViews only needs the inflated view, userData must be loaded before
     * any handler reads it, and the ids must be read before doGetProviderProfile, the last step,
     * builds its request from them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar)?.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.color_edf3d2))
        initViews()
        userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)//get available user data..
        // get arguments..
        categoryId = requireArguments().getInt("cat_id")
        providerId = requireArguments().getInt("provider_id")
        // Only overwritten when the argument is present. The value "map_fragment" changes how
        // setupUI treats an end_accepted request whose review is not yet submitted.
        if (requireArguments().getString("fragment_name") != null) fragmentScreenName = requireArguments().getString("fragment_name")!!

        // To calculate the height of the drawable
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        // The filled rating drawable's intrinsic height becomes the rating bar's height, so the
        // bar is exactly one star image tall. getDrawable returning null would throw here.
        val height = drawable!!.intrinsicHeight
        // To set the rating bar height
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).layoutParams.height = height

        /*Call user phone number*/
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed. The button is disabled by setStatusForCallChat(false) in every state
            // except an accepted request.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
            startActivity(intent)
        }

        //Cancel send request
        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).setOnClickListener {
            // Opens a confirm dialog; the cancel call itself only runs if the user agrees and
            // requestId is not 0.
            alertCancelRequest()
        }

        //Touch service request
        requireView().findViewById<AppCompatTextView>(R.id.btn_touch).setOnClickListener {
            // Card gate for touch requests. The country must equal "Mexico" or "México" exactly,
            // case and accent included; otherwise a non-empty stripe_cust_id is required. For
            // example, "mexico" with an empty stripe_cust_id falls through to the add-card alert.
            when {
                userData.useraddress.country == "Mexico" -> {
                    showTouchServiceReq()
                }
                userData.useraddress.country == "México" -> {
                    showTouchServiceReq()
                }
                userData.stripe_cust_id.isNotEmpty() -> {
                    showTouchServiceReq()
                }
                else -> {
                    showAlertForAddCard()
                }
            }
        }

        //Touch service req info..
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_info).setOnClickListener {
            // A small tooltip-style dialog anchored to the info icon, dismissed by touching
            // outside, with a transparent outside colour and no full-width stretching.
            val cancelView = View.inflate(activity, R.layout.dialog_touch_info, null)
            val easyDialog: EasyDialog = EasyDialog(context)
                    .setLayout(cancelView)
                    .setBackgroundColor(ContextCompat.getColor(activity!!, R.color.more_transparent))
                    .setOutsideColor(ContextCompat.getColor(activity!!, android.R.color.transparent))
                    .setGravity(0)
                    .setLocationByAttachedView(requireView().findViewById(R.id.iv_touch_info))
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setMarginLeftAndRight(24, 24)
            easyDialog.show()
        }

        //Touch service request info dailog
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).setOnClickListener {
            // Same kind of anchored dialog, but stretched to the parent width and without an
            // explicit outside colour.
            val cancelView = View.inflate(activity, R.layout.dialog_touch_request, null)
            val easyDialog: EasyDialog = EasyDialog(context)
                    .setLayout(cancelView)
                    .setBackgroundColor(ContextCompat.getColor(activity!!, R.color.more_transparent))
                    .setLocationByAttachedView(requireView().findViewById(R.id.iv_touch_request))
                    .setGravity(0)
                    .setMatchParent(true)
                    .setTouchOutsideDismiss(true)
                    .setMarginLeftAndRight(24, 24)
            easyDialog.show()
        }

        //Open reviews scree...
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener {
            // companyId and companyName are still 0 and empty if reviews are opened before the
            // profile loads, so ReviewFragment would then receive "0" as company_id.
            val fragment: Fragment = ReviewFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            bundle.putString("company_id", companyId.toString())
            bundle.putString("company_name", companyName)
            fragment.arguments = bundle
            // add, not replace, keeps this fragment and its view under the reviews screen, so back
            // returns to the same state. With no activity the transaction is null and nothing
            // happens.
            val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }

        //Send service request
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).setOnClickListener {
            // Same card gate as the touch button; only the dialog that follows differs.
            when {
                userData.useraddress.country == "Mexico" -> {
                    showSendServicePopUp()
                }
                userData.useraddress.country == "México" -> {
                    showSendServicePopUp()
                }
                userData.stripe_cust_id.isNotEmpty() -> {
                    showSendServicePopUp()
                }
                else -> {
                    showAlertForAddCard()
                }
            }
        }

        //Go to chat screen..
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener {
            // Only provider_id is passed to the chat screen. The icon is disabled unless
            // setStatusForCallChat(true) ran for an accepted request.
            val fragment: Fragment = ChatFragment()
            val bundle = Bundle()
            bundle.putInt("provider_id", providerId)
            fragment.arguments = bundle
            val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }

        //set service offered adapter
        val layoutManager = FlexboxLayoutManager(activity)
        layoutManager.flexDirection = FlexDirection.ROW
        requireView().findViewById<RecyclerView>(R.id.rv_service_offered).layoutManager = layoutManager

        //set photos adapter
        requireView().findViewById<RecyclerView>(R.id.rv_photos).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // Called last, once the handlers and layout managers are ready for the data it produces.
        doGetProviderProfile()
    }

    /**
     * The dialog returns its label text, which is matched against the localized recurring and
     * one-time strings and mapped to the API values "recurring" or "non_recurring". Any other
     * label sends nothing.
     */
    private fun showTouchServiceReq() {
        val dialog = ServiceTypeDialog(activity!!, requireContext())
        dialog.setOnItemClick(object : ServiceTypeDialog.OnItemClick {
            override fun onItemClick(serviceType: String) {
                if (serviceType == getString(R.string.recurring_service)) {
                    doTouchRequest("recurring")//api call recurring selected
                } else if (serviceType == getString(R.string.one_time_service)) {
                    doTouchRequest("non_recurring")//api call non recurring selected
                }
            }
        })
        dialog.showDialog()
    }

    /**
     * Same mapping as showTouchServiceReq, but leads to the ordinary request call instead of the
     * touch call.
     */
    private fun showSendServicePopUp() {
        val dialog = ServiceTypeDialog(activity!!, requireContext())
        dialog.setOnItemClick(object : ServiceTypeDialog.OnItemClick {
            override fun onItemClick(serviceType: String) {
                if (serviceType == getString(R.string.recurring_service)) {
                    //api call recurring selected
                    callSendRequest("recurring")
                } else if (serviceType == getString(R.string.one_time_service)) {
                    //api call non recurring selected
                    callSendRequest("non_recurring")
                }
            }
        })
        dialog.showDialog()
    }

    //Initialize UI
    private fun initViews() {
        //Language Managing..
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_offered).text = GarsanixUtils.getString(activity!!, getString(R.string.service_offered))
        // initViews runs again from message when a language refresh event arrives, so every label
        // here is rebuilt from the current language through GarsanixUtils.getString.
        requireView().findViewById<AppCompatTextView>(R.id.txt_photos).text = GarsanixUtils.getString(activity!!, getString(R.string.photos))
        //Set underLine at 'cancel request'
        if (GarsanixApplication.selectedLang == "es") {
            // For Spanish, a literal text is used instead of a resource. The underline span runs
            // from indexOf, which is 0, to 0 + 30, and 30 is exactly the literal's length. Editing
            // the literal means changing that number too, because an end beyond the text length
            // makes setSpan throw.
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).movementMethod = LinkMovementMethod.getInstance()
            val textToCopy = "cancelar solicitud de servicio"
            // BufferType.SPANNABLE makes getText return a Spannable, which is what lets the cast
            // on the next line succeed.
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).setText(textToCopy, TextView.BufferType.SPANNABLE)
            val s: Spannable = requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).text as Spannable
            s.setSpan(UnderlineSpan(), textToCopy.indexOf("cancelar solicitud de servicio"), textToCopy.indexOf("cancelar solicitud de servicio") + 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            val textToCopy = GarsanixUtils.getString(activity!!, getString(R.string.cancel_request))
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).movementMethod = LinkMovementMethod.getInstance()
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).setText(textToCopy, TextView.BufferType.SPANNABLE)
            val s: Spannable = requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).text as Spannable
            // textToCopy.indexOf(textToCopy) is always 0, so the span covers the whole localized
            // text. For a 14-character label it runs from 0 to 14.
            s.setSpan(UnderlineSpan(), textToCopy.indexOf(textToCopy), textToCopy.indexOf(textToCopy) + textToCopy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The remaining labels are refreshed in the same way, so a language change also updates
        // the button and empty-state texts.
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).text = GarsanixUtils.getString(activity!!, getString(R.string.send_service_req))
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).text = GarsanixUtils.getString(activity!!, getString(R.string.req_pending))
        requireView().findViewById<AppCompatTextView>(R.id.txt_empty_photos).text = GarsanixUtils.getString(activity!!, getString(R.string.no_photos_found))
        requireView().findViewById<AppCompatTextView>(R.id.btn_touch).text = GarsanixUtils.getString(activity!!, getString(R.string.touch))
    }

    /**
     * Shown when the user fails the card gate. It cannot be dismissed by tapping outside. Add
     * leads to checkForPasswords, which asks for identity verification before the payment method
     * screen opens.
     */
    private fun showAlertForAddCard() {
        val alertDialog = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.garsanix))
        alertDialog.setMessage(GarsanixUtils.getString(activity!!, getString(R.string.add_card_before_request)))
        alertDialog.setCancelable(false)
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GarsanixUtils.getString(activity!!, getString(R.string.Cancel)), DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
            alertDialog.dismiss()
        })
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, GarsanixUtils.getString(activity!!, getString(R.string.Add)), DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
            alertDialog.dismiss()
            checkForPasswords()
        })
        alertDialog.show()
    }

    //Send request to service provider..
    private fun callSendRequest(type: String) {
        // Runs only when Connectivity reports a connection. The HTTP call runs on the io scheduler
        // and the result is handled on the main thread. A 200 response stores the new request,
        // creates its Firebase node and switches to the pending layout. Any other status only
        // shows the server message.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            // The returned Observable is built by sendRequest with the recurring type chosen in
            // the dialog.
            sendRequest(type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            Consumer { commonModel ->
                                if (commonModel != null) {
                                    if (commonModel.status == 200) {
                                        // The progress dialog is dismissed first in every handled
                                        // branch, so it does not stay on screen behind the snack
                                        // bar.
                                        GarsanixUtils.dismissProgressDialog() //dismiss progress bar
                                        GarsanixUtils.showSnackBar(commonModel.message, activity)
                                        // requestId must be stored before the Firebase write and
                                        // changeRequestStatus, because both read it to pick the
                                        // Firebase node.
                                        // The listener leaves the previous (e.g. cancelled) request's node before following the new one.
                                        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                                        // From here on every Firebase and cancel path uses this
                                        // new id.
                                        requestId = commonModel.data.request_id //set request id into request id variable
                                        //add request id into firebase
                                        val firebaseRequestModel = FirebaseRequestModel(0, 0, 0, 0, 0, -3)
                                        FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                        // The request and its node stand even when the user has
                                        // left the screen; only the buttons are gone then.
                                        if (!isAdded) return@Consumer
                                        // Switches to the pending layout and starts following the
                                        // node just written.
                                        changeRequestStatus()
                                    } else {
                                        GarsanixUtils.dismissProgressDialog() //dismiss progress bar
                                        // Non-200 responses leave requestId and the layout
                                        // unchanged.
                                        GarsanixUtils.showSnackBar(commonModel.message, activity)
                                    }
                                }
                            },
                            Consumer { throwable ->
                                GarsanixUtils.dismissProgressDialog() //dismiss progress bar
                                // Dismissing comes before the attachment check so the dialog
                                // closes even if the user already left. The log and snack bar need
                                // getString and the activity, which require an attached fragment.
                                if (!isAdded) return@Consumer
                                Log.e("API error", throwable.toString())
                                GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                            }
                    )
        } else {
            // Offline: nothing is sent and only the network error message is shown.
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    //Call Touch api..
    private fun doTouchRequest(type: String) {
        // Works like callCancelSentRequest's sibling callSendRequest: same connectivity check,
        // schedulers and error handling. The differences are that the body comes from touchRequest
        // and success shows the awaiting-touch-back layout.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            touchRequest(type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            Consumer { commonModel ->
                                if (commonModel != null) {
                                    if (commonModel.status == 200) {
                                        GarsanixUtils.dismissProgressDialog() //dismiss progress bar
                                        GarsanixUtils.showSnackBar(commonModel.message, activity)
                                        // As in callSendRequest, the listener leaves the previous
                                        // request's node before requestId takes the new value.
                                        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                                        requestId = commonModel.data.request_id //set request id into request id variable
                                        //add request id into firebase
                                        val firebaseRequestModel = FirebaseRequestModel(0, 0, 0, 0, 0, -3)
                                        // Same client-side creation of the request node as for an
                                        // ordinary request.
                                        FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                        if (!isAdded) return@Consumer
                                        // Only reached while attached, since it uses requireView.
                                        changeTouchStatus()
                                    } else {
                                        GarsanixUtils.dismissProgressDialog() //dismiss progress bar
                                        GarsanixUtils.showSnackBar(commonModel.message, activity)
                                    }
                                }
                            },
                            Consumer { throwable ->
                                GarsanixUtils.dismissProgressDialog() //dismiss progress bar
                                if (!isAdded) return@Consumer
                                Log.e("API error", throwable.toString())
                                GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                            }
                    )
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    //Function for the Touch service data changes
    private fun changeTouchStatus() {
        //Display text as awaiting touch back
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
        // Touch-pending layout: both bottom bars are hidden, the awaiting text and the cancel link
        // are shown, and the listener follows requestId. Called after a successful touch and from
        // setupUI for a pending touch request. In setupUI it is called again after the
        // availability block, so it also hides the touch bar that block may have shown.
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text = GarsanixUtils.getString(activity!!, getString(R.string.awaiting_touch_back))
        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.VISIBLE
        //Event listener when request accepted..
        doValueEventForTimer(requestId)
    }

    //Function for the request service data changes
    private fun changeRequestStatus() {
        //Set visibility for send request button
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
        // The send button is both hidden and faded to alpha 0. Any path that shows it again must
        // also animate alpha back to 1, as the listener's missing-node branch and the available
        // case in callCancelSentRequest do; otherwise it would be visible but transparent.
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(0.0f)
        //Set visibility for request pending button
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.VISIBLE
        // The pending button fades in while it becomes visible, mirroring the send button fading
        // out.
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(1.0f)
        // The cancel link is what lets the user withdraw the pending request through
        // alertCancelRequest.
        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.VISIBLE //Cancel Request Text visible
        //Event listener when request accepted..
        doValueEventForTimer(requestId)
    }

    //Api call for send request..
    private fun sendRequest(type: String): Observable<SendRequestModel> {
        // Request body for an ordinary request. "type" is "request", while touchRequest sends
        // "touch" to the same makerequesttosp endpoint. rate is whatever setupUI last stored, and
        // recurring_type is the value chosen in ServiceTypeDialog.
        val body = HashMap<String, String>()
        body["sp_user_id"] = providerId.toString()
        body["type"] = "request"
        body["category_id"] = categoryId.toString()
        body["rate"] = rate
        body["recurring_type"] = type
        return APIServices().apiInterface.makerequesttosp(body)
    }

    /**
     * Identical to sendRequest apart from "type", which is "touch". Both keep the response type
     * SendRequestModel, whose data.request_id the callers store.
     */
    private fun touchRequest(type: String): Observable<SendRequestModel> {
        val body = HashMap<String, String>()
        body["sp_user_id"] = providerId.toString()
        body["type"] = "touch"
        body["category_id"] = categoryId.toString()
        body["rate"] = rate
        body["recurring_type"] = type
        return APIServices().apiInterface.makerequesttosp(body)
    }

    //API call GetProviderProfile..
    private fun doGetProviderProfile() {
        // Shows the progress dialog, then fetches the profile off the main thread. On a 200
        // response it first toggles the empty-photos text, then hands the data to setupUI. If the
        // fragment is detached when the result arrives, the result is dropped before anything else
        // runs.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)//show progress bar dialog on show profile data
            providerProfile()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { spProfileModel ->

                                // Check for fragment is attached or not
                                if (!isAdded) return@subscribe

                                if (spProfileModel != null) {
                                    if (spProfileModel.status == 200) {
                                        GarsanixUtils.dismissProgressDialog() //Dismiss progress bar dialog box..
                                        //data set on ui fields..
                                        if (spProfileModel.data.spimages.isEmpty()) {
                                            // With no photos the placeholder text replaces the
                                            // horizontal list; otherwise the list shows and the
                                            // text hides.
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_empty_photos).visibility = View.VISIBLE
                                            requireView().findViewById<RecyclerView>(R.id.rv_photos).visibility = View.GONE

                                        } else {
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_empty_photos).visibility = View.GONE
                                            requireView().findViewById<RecyclerView>(R.id.rv_photos).visibility = View.VISIBLE
                                        }
                                        // All state fields and the rest of the screen are derived
                                        // from this data.
                                        setupUI(spProfileModel.data)
                                    } else {
                                        GarsanixUtils.dismissProgressDialog() //hide progress bar dialog
                                        // A non-200 profile response leaves the screen with its
                                        // initial layout and only shows the server message.
                                        GarsanixUtils.showSnackBar(spProfileModel.message, activity) //display message
                                    }
                                }
                            },
                            { throwable ->
                                GarsanixUtils.dismissProgressDialog() //hide progress bar dialog
                                if (!isAdded) return@subscribe
                                Log.e("API error", throwable.toString())
                                GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                            }
                    )
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * The profile request sends the provider id and category as "sp_user_id" and "cat_id". The
     * request calls use "category_id" for the category instead.
     */
    private fun providerProfile(): Observable<SPProfileModel> {
        val body = HashMap<String, String>()
        body["sp_user_id"] = providerId.toString()
        body["cat_id"] = categoryId.toString()
        return APIServices().apiInterface.getSPProfile(body)
    }

    /**
     * Filled in setupUI and passed to ReviewFragment as a string.
     */
    private var companyId: Int = 0

    //method to set provider profile data..
    private fun setupUI(data: SPProfileData) {
        // The request id from the profile is what the Firebase listeners, onResume and cancel all
        // use. It is 0 when the server reports none. The listener onResume put on the old id
        // leaves that node first.
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        requestId = data.request_id
        // Company id, company name and the provider's first name are kept for the reviews screen.
        companyId = data.company_id
        companyName = data.company_name
        providerFirstName = data.first_name
        //Show company name
        if (data.company_name != "") {
            // The company name row only shows when the name is not empty.
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text = data.company_name
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.GONE
        }
        // The same fullname format fills both the toolbar title and the name line.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.fullname, data.first_name, data.last_name)
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(R.string.fullname, data.first_name, data.last_name)
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile).setImageURI(data.profile_image)
        // For example, country_code "52" and phone "5512345678" give "52 5512345678". Because that
        // text lacks the plus resource, the plus is put in front of it. A number that already
        // contains it is kept as is.
        phoneWithCountryCode = data.country_code + " " + data.phone
        if (!phoneWithCountryCode.contains(getString(R.string.plus))) {
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        }
        // Localized suffix appended after the review count in every branch below.
        val plusReview = GarsanixUtils.getString(activity!!, getString(R.string.plus_review))
        //set Reviews count, rounded when more than 5
        if (data.total_reviews > 5) {
            // Above 5 reviews the count goes through GarsanixUtils.roundUp5 as a Double, and its
            // result's string form is shown. Both other branches give the plain count: 1 review
            // gives "1" followed by a space and the suffix, and 0 gives "0" followed by the same.
            val roundOfReviews = GarsanixUtils.roundUp5(data.total_reviews.toDouble()).toString()
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = roundOfReviews + " " + plusReview
        } else if (data.total_reviews == 1) {
            val countReviews = data.total_reviews.toString()
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = countReviews + " " + plusReview
        } else {
            val countReviews = data.total_reviews.toString()
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = countReviews + " " + plusReview
        }
        //Display About whom details
        val aboutWhom = GarsanixUtils.getString(activity!!, getString(R.string.about_whom)) + " " + data.first_name + " " + data.last_name
        requireView().findViewById<AppCompatTextView>(R.id.tv_about_whom).text = aboutWhom

        requireView().findViewById<AppCompatTextView>(R.id.txt_about_user).text = data.about_me

        // The text is the user's currency symbol, the rate's string form, a slash and the
        // localized hour label. For a rate printing as "25" and the symbol "$" it reads "$25/"
        // plus the hour label.
        requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text =
                userData.currency_symbol + data.rate.toString() + "/" + GarsanixUtils.getString(activity!!, getString(R.string.hour))

        // Stored for the request and touch bodies, so requests use the rate shown here.
        rate = data.rate.toString()
        // The server's average goes straight into the bar; the bar's own step size decides how it
        // is drawn.
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating = data.average_rating.toFloat()

        // The photo adapter gets the image list; an empty list was already handled by the
        // placeholder in doGetProviderProfile.
        val photosAdapter = SPProfilePhotosAdapter(data.spimages, activity!!)
        requireView().findViewById<RecyclerView>(R.id.rv_photos).adapter = photosAdapter

        // Category chips are display-only here: the click callback passed to the adapter does
        // nothing.
        requireView().findViewById<RecyclerView>(R.id.rv_service_offered).adapter = SPCategoriesAdapter(data.spcategories, {})
        // The first category whose id matches categoryId sets the name, and the loop stops there.
        for (objects in data.spcategories) {
            if (objects.category_id == categoryId) {
                categoryName = objects.category_name
                break
            }
        }
        // With no matching category, the profile's own category_name is used instead.
        if (categoryName.isEmpty()) {
            categoryName = data.category_name
        }
        serviceStatus = data.status
        // Status chain: each server status picks a layout or a hand-off. A rejected request only
        // brings back the send and touch-request buttons.
        if (serviceStatus == getString(R.string.rejected)) {
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
        } else if (serviceStatus == getString(R.string.blank)) {
            // No request at all: the send state is shown, pending and cancel are hidden, and call
            // and chat are disabled.
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
            setStatusForCallChat(false)
        } else if (serviceStatus == getString(R.string.end_accepted)) {
            //send to complete your payment screen..
            if (data.payment_status == getString(R.string.pending)) {
                // Payment still pending after the job ended sends the user to the after-start
                // screen.
                requestId = data.request_id
                openAfterStartFragment()
            } else if (data.review_submitted == getString(R.string.no)) {
                // When the review is not submitted yet, users who came from the map fragment get
                // the send state again, while all other callers are taken to the after-payment
                // screen.
                if (fragmentScreenName == "map_fragment") {
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
                } else {
                    //After service payment screen..
                    requestId = data.request_id
                    openAfterPayment()
                }
            } else {
                // Ended, paid and reviewed: the user may start a new request.
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
            }
            // Call and chat stay disabled for every end_accepted case, even when a hand-off was
            // started above.
            setStatusForCallChat(false)
        } else if (serviceStatus == getString(R.string.pending)) {
            // Pending requests disable call and chat. A touch request gets the awaiting-touch-back
            // layout; an ordinary request gets the pending button, the cancel link and the
            // listener on its node.
            setStatusForCallChat(false)
            if (data.request_type == getString(R.string.touch_small)) {
                changeTouchStatus()
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(0.0f)
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(1.0f)
                requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.VISIBLE

                // data.request_id equals requestId here, since it was assigned at the top of
                // setupUI.
                doValueEventForTimer(data.request_id)
            }

        } else if (serviceStatus == getString(R.string.not_started)) {
            //If service provider accepted ...and not started the job..
            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
            // Accepted but not started: the accepted text shows, every request button and the
            // cancel link hide, the listener follows the node, and call and chat are enabled.
            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text = GarsanixUtils.getString(activity!!, getString(R.string.req_accept))
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
            requestId = data.request_id
            doValueEventForTimer(data.request_id)
            setStatusForCallChat(true)
        } else if (serviceStatus == getString(R.string.started_rejected)) {
            //If service provider accepted ...and not started the job..
            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
            // started_rejected gets exactly the same layout and listener as not_started.
            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text = GarsanixUtils.getString(activity!!, getString(R.string.req_accept))
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
            requestId = data.request_id
            doValueEventForTimer(data.request_id)
            setStatusForCallChat(true)
        } else if (serviceStatus == getString(R.string.started_not_accepted)) {
            //Open Started not accepted screen on after start work..
            openAfterStartFragment()
        } else if (serviceStatus == getString(R.string.end_not_accepted)) {
            //open after start screen..
            openAfterStartFragment()
        } else if (serviceStatus == getString(R.string.pause)) {
            //open after start screen..
            openAfterStartFragment()
        } else if (serviceStatus == getString(R.string.in_progress)) {
            //open after start screen..
            openAfterStartFragment()
        }
        // The availability block runs after the status chain and can override its visibility
        // choices. For example, not_started with is_available 1 hides the touch bar and shows the
        // bottom bar, while the send button stays hidden from the status branch. The block also
        // runs after a hand-off has been started, since the view still exists then.
        providerIsAvailable = data.is_available.toInt()
        when (data.is_available.toInt()) {
            0 -> {
                // Availability 0: grey status icon, and the send and touch-request buttons are
                // hidden. The touch bar shows unless the request was already accepted, that is
                // not_started or started_rejected.
                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.grey_circle)
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                if (serviceStatus == getString(R.string.not_started)) {
                    //Provider accepted but hasn't started the work
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                } else if (serviceStatus == getString(R.string.started_rejected)) {
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                } else {
                    // Every other status, blank included, shows the touch bar while the provider
                    // is at availability 0.
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.VISIBLE
                }
                // A pending touch request re-applies the awaiting-touch-back layout, which hides the
                // touch bar set just above.
                if (data.request_type == getString(R.string.touch_small) && data.status == getString(R.string.pending)) {
                    changeTouchStatus()
                }
                // The bottom bar is hidden here and only brought back by the pending-request case
                // just below.
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.GONE
                //Request type is request and status is pending: show the pending state with the bottom bar
                if (data.request_type == getString(R.string.request) && data.status == getString(R.string.pending)) {
                    // A pending ordinary request replaces the touch bar with the bottom bar
                    // holding the pending button and the cancel link.
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(0.0f)
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(1.0f)
                    requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.VISIBLE
                }
            }

            1 -> {
                // Availability 1: online icon, bottom bar shown, touch bar hidden. The send
                // buttons keep whatever the status chain set.
                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.online_user)
                requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.VISIBLE
            }
            2 -> {
                // Availability 2: red status icon. Same handling as 0, except that
                // end_not_accepted also hides the touch bar.
                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.circle_red)
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                if (serviceStatus == getString(R.string.not_started)) {
                    //Provider accepted but hasn't started the work
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                } else if (serviceStatus == getString(R.string.started_rejected)) {
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                } else if (serviceStatus == getString(R.string.end_not_accepted)) {
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.VISIBLE
                }
                // As for availability 0, a pending touch request re-applies the awaiting layout
                // after the touch bar was shown.
                if (data.request_type == getString(R.string.touch_small) && data.status == getString(R.string.pending)) {
                    changeTouchStatus()
                }
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.GONE
                //Request type is request and status is pending: show the pending state with the bottom bar
                if (data.request_type == getString(R.string.request) && data.status == getString(R.string.pending)) {
                    // Same pending-request layout as in the availability 0 case.
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(0.0f)
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(1.0f)
                    requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.VISIBLE
                }
            }
        }
    }

    //Set status for Call chat if request is accepted or rejected..
    private fun setStatusForCallChat(status: Boolean) {
        // Enabled call and chat icons are fully opaque; disabled ones are dimmed to 0.7 and get
        // isEnabled false, and disabled views do not deliver clicks to their click listeners.
        if (status) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_chat).animate().alpha(1.0f)
            requireView().findViewById<AppCompatImageView>(R.id.iv_phone).animate().alpha(1.0f)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_chat).animate().alpha(0.7f)
            requireView().findViewById<AppCompatImageView>(R.id.iv_phone).animate().alpha(0.7f)
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).isEnabled = status
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).isEnabled = status
    }

    /**
     * The listener is detached first so that later node changes cannot trigger a second hand-off.
     * The back-stack pop is requested before the new transaction, then AfterStartWorkFragment is
     * added with its own back-stack entry, receiving the category id, provider id and category
     * name.
     */
    private fun openAfterStartFragment() {
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        val afterStartWorkFragment = AfterStartWorkFragment()
        afterStartWorkFragment.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.frameContainer, afterStartWorkFragment)?.addToBackStack(null)?.commit()
    }

    /**
     * Opens the payment method screen with task_for set to "update_card_details", on top of this
     * fragment and without a pop, so back returns here. After the card is saved, a
     * refresh_card_details message reloads userData, which the card gate reads.
     */
    private fun openPaymentMethodFragment() {
        val fragment: Fragment = PaymentMethodFragment()
        val bundle = Bundle()
        bundle.putString("task_for", "update_card_details")
        fragment.arguments = bundle
        val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.frameContainer, fragment)?.addToBackStack(null)?.commit()
    }


    /**
     * Like openAfterStartFragment, it pops the top back-stack entry and adds its screen with a new
     * entry, but it also passes requestId as a string and does not detach the listener first.
     */
    private fun openAfterPayment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())
        val fragment = AfterPaymentFragment()
        fragment.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.frameContainer, fragment)?.addToBackStack(null)?.commit()
    }

    //initialize firebase value event for request id
    private fun doValueEventForTimer(reqId: Int) {
        // Removing before adding keeps repeated calls for the same id, such as the back-to-back
        // calls in onResume, from stacking registrations of this one listener on the node. Only
        // reqId's node is touched; callers detach from an older id themselves before requestId
        // changes.
        FirebaseHelper.getRequestIdListener(reqId).removeEventListener(requestIdValueEventListner)
        FirebaseHelper.getRequestIdListener(reqId).addValueEventListener(requestIdValueEventListner)
    }

    //Value event listener if request is accepted when user in this screen..
    private val requestIdValueEventListner = object : ValueEventListener {
        // Reacts to the request node. A node whose status child equals -2 gives the accepted
        // layout with call and chat enabled. Status -1, or status 0 with a start_time above 0,
        // hands off to the after-start screen. Any other status changes nothing, and a missing
        // node restores the send-request layout.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    // The snapshot is mapped onto FirebaseRequestModel; if mapping yields null,
                    // nothing changes.
                    val dataReceipt: FirebaseRequestModel? = dataSnapshot.getValue(FirebaseRequestModel::class.java)
                    if (dataReceipt != null) {
                        // Checking for an actual status child means a model default is never
                        // mistaken for a status sent by the server.
                        if (dataSnapshot.hasChild("status")) {
                            if (dataReceipt.status == -2) { //if request is accepted
                                //Display request accepted text
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text = GarsanixUtils.getString(activity!!, getString(R.string.req_accept))
                                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
                                requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
                                setStatusForCallChat(true)
                            } else if (dataReceipt.status == -1) {
                                openAfterStartFragment()
                            } else if (dataReceipt.status == 0 && dataReceipt.start_time.toString().toDouble() > 0) {
                                openAfterStartFragment()
                            }
                        }
                    }
                }
            } else {
                //No request entry: show the send request state
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
                // With no node the request is treated as gone: accepted and pending texts hide,
                // send and touch-request show again, and the send button fades back to alpha 1.
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(1.0f)
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(0.0f)
                requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
            }
        }

        // Database errors are ignored, so the screen keeps its last layout.
        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    /**
     * Unregisters from the bus and detaches the listener from the current requestId's node.
     * Without this the listener could still fire and call requireView after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.bus.unregister(this)

        //Remove event listener when user navigate..
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    /**
     * Paired with onResume: while paused no node updates reach the screen, and onResume catches up
     * by reattaching.
     */
    override fun onPause() {
        super.onPause()
        //Remove event listener when user navigate..
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    override fun onResume() {
        super.onResume()

        // On the first resume the profile has not loaded, so requestId is still 0 and the listener
        // follows node 0 until setupUI moves it; if that node does not exist, onDataChange shows
        // the send-request layout meanwhile. The status cases below call again with the same id,
        // which the remove-then-add in doValueEventForTimer absorbs.
        doValueEventForTimer(requestId)
        //Add event listener when user come back.. depend on status if request
        when {
            serviceStatus == getString(R.string.not_started) -> {
                doValueEventForTimer(requestId)
            }
            serviceStatus == getString(R.string.end_accepted) -> {
                doValueEventForTimer(requestId)
            }
            serviceStatus == getString(R.string.pending) -> {
                doValueEventForTimer(requestId)
            }
            serviceStatus == getString(R.string.started_rejected) -> {
                doValueEventForTimer(requestId)
            }
        }
    }

    //Cancel send request alert
    private fun alertCancelRequest() {
        // Confirm dialog for cancelling. Spanish uses the same literal title as the underlined
        // link. Yes cancels only when requestId is non-zero; at 0 it shows a literal English error
        // message instead.
        val alertDialog = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
        if (GarsanixApplication.selectedLang == "es") {
            alertDialog.setTitle("cancelar solicitud de servicio")
        } else {
            alertDialog.setTitle(GarsanixUtils.getString(activity!!, getString(R.string.cancel_request)))
        }
        alertDialog.setMessage(GarsanixUtils.getString(activity!!, getString(R.string.cancel_request_alert)))
        alertDialog.setCancelable(false)
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GarsanixUtils.getString(activity!!, getString(R.string.No)), DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
            alertDialog.dismiss()
        })
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, GarsanixUtils.getString(activity!!, getString(R.string.Yes)), DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
            alertDialog.dismiss()
            // requestId is 0 until the profile or a successful send or touch provides an id.
            if (requestId != 0) {
                callCancelSentRequest()
            } else {
                GarsanixUtils.showSnackBar("Something went wrong", activity)
            }
        })
        alertDialog.show()
    }

    //Function to call cancel sent request api..
    private fun callCancelSentRequest() {
        // On a 200 response, rebuilds the layout from providerIsAvailable, since the request no
        // longer exists. Only availability 1 brings the send and touch-request buttons back, with
        // alpha reset to 1; availabilities 0 and 2 keep them hidden and decide the touch bar from
        // serviceStatus as setupUI does. requestId and the listener are left unchanged.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            cancelRequest()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            Consumer { commonModel ->
                                if (commonModel != null) {
                                    if (commonModel.status == 200) {
                                        GarsanixUtils.dismissProgressDialog() //dismiss progress bar
                                        GarsanixUtils.showSnackBar(commonModel.message, activity)
                                        if (!isAdded) return@Consumer
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                                        // Layout choices per availability, mirroring the
                                        // availability block at the end of setupUI but without the
                                        // pending-request cases.
                                        when (providerIsAvailable) {
                                            0 -> {
                                                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.grey_circle)
                                                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                                                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                                                if (serviceStatus == getString(R.string.not_started)) {
                                                    //Provider accepted but hasn't started the work
                                                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                                                } else if (serviceStatus == getString(R.string.started_rejected)) {
                                                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                                                } else {
                                                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.VISIBLE
                                                }
                                                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.GONE
                                            }

                                            // Availability 1 is the only case where the user can
                                            // send again right after cancelling.
                                            1 -> {
                                                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.online_user)
                                                requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                                                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.VISIBLE
                                                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
                                                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
                                                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(1.0f)
                                                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(0.0f)
                                                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
                                            }
                                            2 -> {
                                                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.circle_red)
                                                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                                                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                                                if (serviceStatus == getString(R.string.not_started)) {
                                                    //Provider accepted but hasn't started the work
                                                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                                                } else if (serviceStatus == getString(R.string.started_rejected)) {
                                                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                                                } else if (serviceStatus == getString(R.string.end_not_accepted)) {
                                                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                                                } else {
                                                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.VISIBLE
                                                }
                                                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility = View.GONE
                                            }
                                        }
                                        // Call and chat are disabled after any successful cancel.
                                        setStatusForCallChat(false)
                                    } else {
                                        GarsanixUtils.dismissProgressDialog() //dismiss progress bar
                                        GarsanixUtils.showSnackBar(commonModel.message, activity)
                                    }
                                }
                            },
                            Consumer { throwable ->
                                GarsanixUtils.dismissProgressDialog() //dismiss progress bar
                                if (!isAdded) return@Consumer
                                Log.e("API error", throwable.toString())
                                GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                            }
                    )
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    //api call cancel request..
    private fun cancelRequest(): Observable<CommonModel> {
        // Sends the current requestId as a string; alertCancelRequest only gets here with a
        // non-zero id.
        return APIServices().apiInterface.cancelservicerequest(requestId.toString())
    }

    /**
     * Identity check before the card screen. Social sign-ups get OTPSelectorDialog, which offers
     * fingerprint only when the hardware is present, a fingerprint is enrolled and the user's
     * fingerprint_facial_setting equals the yes resource. The other users go straight to the
     * fingerprint dialog under the same three conditions, or to VerificationDialog otherwise.
     */
    private fun checkForPasswords() {
        if (GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).social_signup == 1) {
            val userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
            val fcompat: FingerprintManagerCompat = FingerprintManagerCompat.from(requireContext())
            val dialog: OTPSelectorDialog = when {
                fcompat.isHardwareDetected && fcompat.hasEnrolledFingerprints() && userData.usersetting.fingerprint_facial_setting == getString(R.string.yes) -> {
                    OTPSelectorDialog(activity!!, requireContext(), GarsanixUtils.getString(activity!!, getString(R.string.please_select_a_process_to_verify)), true)
                }
                else -> {
                    OTPSelectorDialog(activity!!, requireContext(), GarsanixUtils.getString(activity!!, getString(R.string.send_ver_code_to)), false)
                }
            }
            // The item listener is set right after showing; a choice can only be made after that,
            // by a tap.
            dialog.showDialog()
            dialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
                override fun onItemClick(string: String) {
                    when (string) {
                        getString(R.string.Fingerprint) -> {
                            showFingerprintAuth()
                        }
                        getString(R.string.Text_Message) -> {
                            //Text msg verification on activity result..
                            val intent = Intent(requireContext(), OTPEmailTextVerificationActivity::class.java)
                            intent.putExtra("activity", "new_signup_activity")//pass signup activity name..
                            intent.putExtra("otp_type", "phone")//pass otp value...
                            // Phone OTP result comes back through onActivityResult with
                            // successOTPVerification.
                            startActivityForResult(intent, successOTPVerification)
                        }
                        else -> {
                            //Email verification..
                            val intent = Intent(requireContext(), OTPEmailTextVerificationActivity::class.java)
                            intent.putExtra("activity", "new_signup_activity")//pass signup activity name..
                            intent.putExtra("otp_type", "email")//pass otp type..
                            // Any label other than Fingerprint or Text_Message falls through to
                            // email OTP.
                            startActivityForResult(intent, successOTPVerification)
                        }
                    }
                }
            })
        } else {
            val userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
            val fcompat: FingerprintManagerCompat = FingerprintManagerCompat.from(requireContext())
            when {
                fcompat.isHardwareDetected && fcompat.hasEnrolledFingerprints() && userData.usersetting.fingerprint_facial_setting == getString(R.string.yes) -> {
                    val dialogFingerprint = FingerprintDialog.newInstance(
                            GarsanixUtils.getString(activity!!, getString(R.string.unlock_garsanix)), GarsanixUtils.getString(activity!!, getString(R.string.confirm_your_fingerprint)), object : FingerprintDialog.OnDialogClickListener {
                        override fun onAuthenticated() {
                            // A recognized fingerprint opens the card screen directly.
                            openPaymentMethodFragment()
                        }

                        override fun onError() {

                        }

                        override fun onCancel() {
                            // Cancelling the fingerprint prompt falls back to VerificationDialog,
                            // which receives new PaymentMethodFragment and ProfileDetailsFragment
                            // instances.
                            VerificationDialog(activity!!, activity!!, PaymentMethodFragment(), ProfileDetailsFragment()).showDialog()
                        }
                    })
                    dialogFingerprint.show(requireActivity().supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
                }
                else -> {
                    // Without usable fingerprint or with the setting off, VerificationDialog is
                    // the only path shown.
                    VerificationDialog(activity!!, activity!!, PaymentMethodFragment(), ProfileDetailsFragment()).showDialog()
                }
            }
        }
    }

    //Show fingerprint dialog
    private fun showFingerprintAuth() {
        // Used from the social sign-up selector. Only success navigates; cancel and error leave
        // the user on this screen.
        val dialogFingerprint = FingerprintDialog.newInstance(
                GarsanixUtils.getString(activity!!, getString(R.string.unlock_garsanix)), GarsanixUtils.getString(activity!!, getString(R.string.confirm_your_fingerprint)), object : FingerprintDialog.OnDialogClickListener {
            override fun onCancel() {

            }

            override fun onAuthenticated() {
                openPaymentMethodFragment()
            }

            override fun onError() {

            }
        })
        dialogFingerprint.show(requireActivity().supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
    }

    //SUPPORTING ACTIVITY ON ACTIVITY RESULT..
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the code and RESULT_OK must match; a cancelled or failed OTP activity does nothing.
        if (requestCode == successOTPVerification && resultCode == Activity.RESULT_OK) {
            openPaymentMethodFragment()
        }
    }


    /**
     * Bus handler, live only between onCreateView and onDestroyView. refresh_card_details,
     * compared as a literal, reloads userData so a newly saved card passes the card gate. The
     * language event, compared with a string resource, reruns initViews.
     */
    @Subscribe
    fun message(message: Events.FragmentActivityMessage) {
        if (message.message == "refresh_card_details") {
            userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        } else if (message.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }
}
