/*
 * Shows the details of one service request after payment: provider identity, schedule, duration,
 * paid amount and reviews. It also lets the user rate the provider, open chat, dial the provider,
 * list reviews and view a payment breakdown. After the view is created, the request detail call
 * fills the screen through setupUI. setupUI then starts a second call that loads the charge fields
 * the payment summary dialog reads. A submitted rating posts a review; after the success dialog is
 * confirmed, this fragment's back stack entry is replaced by the completed-service detail screen.
 */
package com.garsanix.user.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.customDialogs.PaymentDetailsDialog
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.CompletedServiceDetailsModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SPProfileModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AfterPaymentFragment : Fragment() {

    /**
     * Ids are read from the fragment arguments. companyId stays 0 until setupUI copies it from the
     * request detail, so a review sent before then carries company_id "0".
     */
    private var categoryId: Int = 0
    private var companyId: Int = 0
    private var categoryName = ""
    private var categoryNameInSp = ""
    private var providerId: Int = 0
    private var requestId: Int = 0
    private var tip: Float = 0.0f
    /**
     * A new dialog is built on each tap of the payment summary; this field only keeps the most
     * recent one.
     */
    private lateinit var paymentDetailsDialog: PaymentDetailsDialog
    /**
     * Set only when the request detail call returns status 200. Reading it earlier throws, which
     * is why the summary click checks isInitialized first.
     */
    private lateinit var spProfile: SPProfileData
    private var promocodeAmountForUser: Double = 0.0
    private var companyName = ""
    /**
     * Charge fields keep these defaults until doGetProviderProfile succeeds. promocodeValue starts
     * as "0" because the summary click calls toFloat on it.
     */
    private var serviceCharge = "0"
    private var promocode = ""
    private var promocodeType = ""
    private var promocodeValue = "0"
    private var otherCharge = "0"
    private var refundStatus = ""
    private var refundPercentage = ""
    private var refundValue: Float = 0.0f
    private var recurringType = ""
    private var providerFirstName = ""
    private var phoneWithCountryCode = ""
    /**
     * Full provider name built in setupUI. The rating dialog title uses it, and
     * openCompletedServiceDetails passes it under the "cat_name" key.
     */
    var providerName = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_after_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Toolbar colour and title are set before the data loads; setupUI later replaces the title
        // with the provider's full name.
        requireView().findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.color_edf3d2))
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = GarsanixUtils.getString(activity!!, getString(R.string.service_detail))

        // initViews only sets static labels and underline spans, so it does not depend on the
        // arguments read below.
        initViews()

        // Bundle.getInt returns 0 for a missing key, so these !! only throw when arguments itself
        // is null. A missing "cat_name" or "request_id" string throws, and a non-numeric
        // request_id throws NumberFormatException from toInt.
        categoryId = arguments?.getInt("cat_id")!!
        categoryName = arguments?.getString("cat_name")!!
        providerId = arguments?.getInt("provider_id")!!
        requestId = arguments?.getString("request_id")!!.toInt()

        // Both rating bars are set to the intrinsic height of one filled star drawable, so each
        // bar is one star row tall; a missing drawable makes the !! throw.
        val inDrawable = ContextCompat.getDrawable(context!!, R.drawable.rating_profile_filled)
        val height: Int = inDrawable?.intrinsicHeight!!
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).layoutParams.height = height
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_to_rate).layoutParams.height = height

        // Starts the load chain: request detail, then setupUI, then the charge details.
        doGetProviderProfileForNotification()

        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).setOnClickListener {
            // spProfile is lateinit and only set when the notification profile call succeeds. A
            // tap before that, or after a failed or non-200 call, shows nothing. The charges shown
            // also stay at their defaults ("0", 0.0f) until doGetProviderProfile has returned.
            if (!::spProfile.isInitialized) return@setOnClickListener
            // Each branch hands the stored charges to PaymentDetailsDialog. Commas are stripped
            // from serviceCharge, so "1,250.00" is passed as "1250.00". promocodeValue.toFloat()
            // throws if the server value is not numeric.
            if (spProfile.description == null) {
                // For a "recurring" request the dialog gets promocodeAmountForUser and false.
                // Every other recurring_type gets "non_recurring", true and a fixed 0.0 promo
                // amount.
                if (spProfile.recurring_type == "recurring") {
                    paymentDetailsDialog = PaymentDetailsDialog(activity!!, context!!, serviceCharge.replace(",", ""), otherCharge, tip, promocode, promocodeType, promocodeValue.toFloat(), refundStatus, refundPercentage, refundValue, true, "recurring", false, spProfile.description, promocodeAmountForUser)
                    paymentDetailsDialog.showDialog()
                } else {
                    paymentDetailsDialog = PaymentDetailsDialog(activity!!, context!!, serviceCharge.replace(",", ""), otherCharge, tip, promocode, promocodeType, promocodeValue.toFloat(), refundStatus, refundPercentage, refundValue, true,"non_recurring", true, spProfile.description, 0.0)
                    paymentDetailsDialog.showDialog()
                }
            } else {
                if (spProfile.recurring_type == "recurring") {
                    paymentDetailsDialog = PaymentDetailsDialog(activity!!, context!!, serviceCharge.replace(",", ""), otherCharge, tip, promocode, promocodeType, promocodeValue.toFloat(), refundStatus, refundPercentage, refundValue, true, "recurring", false, spProfile.description, promocodeAmountForUser)
                    paymentDetailsDialog.showDialog()
                } else {
                    paymentDetailsDialog = PaymentDetailsDialog(activity!!, context!!, serviceCharge.replace(",", ""), otherCharge, tip, promocode, promocodeType, promocodeValue.toFloat(), refundStatus, refundPercentage, refundValue, true,"non_recurring", true, spProfile.description, 0.0)
                    paymentDetailsDialog.showDialog()
                }
            }
        }

        // Opens the provider's review list on top of this screen. It uses add, not replace, so
        // this fragment stays under it, and the back stack entry lets Back return here.
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener {
            val reviewFragment = ReviewFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            // The company id travels as a String here, while cat_id and provider_id are Ints; the
            // receiving fragment must read it with getString.
            bundle.putString("company_id", companyId.toString())
            bundle.putString("company_name", companyName)
            reviewFragment.arguments = bundle
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            fragmentTransaction?.addToBackStack(null)
            fragmentTransaction?.add(R.id.frameContainer, reviewFragment)?.commit()
        }

        // Chat needs only the provider id, which comes from the arguments, so it works before the
        // profile loads.
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener {
            val chatFragment = ChatFragment()
            val bundle = Bundle()
            bundle.putInt("provider_id", providerId)
            chatFragment.arguments = bundle
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            fragmentTransaction?.addToBackStack(null)
            fragmentTransaction?.add(R.id.frameContainer, chatFragment)?.commit()
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no call
            // permission. Before setupUI runs, phoneWithCountryCode is still empty, so the dialer
            // opens blank.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
            startActivity(intent)
        }

        // Builds the rating dialog each time it is tapped. It has a transparent window background
        // so the layout's own shape shows, spans the full width and sits at the bottom of the
        // screen.
        requireView().findViewById<LinearLayout>(R.id.ll_rate).setOnClickListener {
            val dialog = Dialog(activity!!)
            dialog.setContentView(R.layout.dialog_rating)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCanceledOnTouchOutside(true)
            dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window!!.setGravity(Gravity.BOTTOM)

            val ratingBar = dialog.findViewById<RatingBar>(R.id.rating)
            val ratingError = dialog.findViewById<TextView>(R.id.rating_error)
            val detailedReview = dialog.findViewById<TextView>(R.id.txt_detailed_review)
            val btnSendRating = dialog.findViewById<AppCompatButton>(R.id.btn_submit_rating)
            val etDetailedReview = dialog.findViewById<EditText>(R.id.et_detailed_review)
            val tvRateUser = dialog.findViewById<TextView>(R.id.tv_rate_username)
            tvRateUser.text = GarsanixUtils.getString(activity!!, getString(R.string.rate_user)) + " " + providerName
            val inDrawable = ContextCompat.getDrawable(context!!, R.drawable.rating_profile_filled_big_star)
            // The big star drawable's intrinsic height sets the dialog's rating bar height,
            // matching the sizing done for the screen's own bars.
            val height: Int = inDrawable?.intrinsicHeight!!
            detailedReview.text = GarsanixUtils.getString(activity!!, getString(R.string.detailed_review))

            // IME_ACTION_DONE with a raw text class keeps a Done key on the keyboard, even if the
            // layout's EditText is multi-line.
            etDetailedReview.imeOptions = EditorInfo.IME_ACTION_DONE
            etDetailedReview.setRawInputType(InputType.TYPE_CLASS_TEXT)
            etDetailedReview.hint = GarsanixUtils.getString(activity!!, getString(R.string.type_your_review_hint))
            btnSendRating.text = GarsanixUtils.getString(activity!!, getString(R.string.submit))

            ratingBar.layoutParams.height = height

            btnSendRating.setOnClickListener {
                // The rating is truncated to an Int, so a half-star rating of 0.5 counts as 0 and
                // shows the error. A rating of 3.5 is sent as "3".
                if (ratingBar.rating.toInt() == 0) {
                    ratingError.visibility = View.VISIBLE
                    ratingError.text = GarsanixUtils.getString(activity!!, getString(R.string.please_provide_ratings))
                } else {
                    // The dialog closes before the request starts; the progress dialog and any
                    // snackbar then appear on the fragment's activity.
                    dialog.dismiss()
                    val rating = ratingBar.rating.toInt().toString()
                    val review = etDetailedReview.text.toString()
                    doAddSPReview(rating, review)
                }
            }

            dialog.show()
        }
    }

    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_details).text = GarsanixUtils.getString(activity!!, getString(R.string.work_detail))

        // Underlined, clickable "work history" label
        val workHistory = GarsanixUtils.getString(activity!!, getString(R.string.work_history))
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setText(workHistory, TextView.BufferType.SPANNABLE)
        val workHistorySpannable = requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).text as Spannable
        workHistorySpannable.setSpan(UnderlineSpan(), workHistory.indexOf(workHistory), workHistory.indexOf(workHistory) + workHistory.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text = GarsanixUtils.getString(activity!!, getString(R.string.start_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_end_time).text = GarsanixUtils.getString(activity!!, getString(R.string.end_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_ser_end_date).text = GarsanixUtils.getString(activity!!, getString(R.string.recurring_service_end_date))
        requireView().findViewById<AppCompatTextView>(R.id.txt_duration).text = GarsanixUtils.getString(activity!!, getString(R.string.duration))
        requireView().findViewById<AppCompatTextView>(R.id.txt_paid_amt).text = GarsanixUtils.getString(activity!!, getString(R.string.paid_amount))

        // Underlined, clickable "view payment summary" label
        val paymentSummary = GarsanixUtils.getString(activity!!, getString(R.string.view_payment_summary))
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).setText(paymentSummary, TextView.BufferType.SPANNABLE)
        val paymentSummarySpannable = requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).text as Spannable
        paymentSummarySpannable.setSpan(UnderlineSpan(), paymentSummary.indexOf(paymentSummary), paymentSummary.indexOf(paymentSummary) + paymentSummary.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        requireView().findViewById<AppCompatTextView>(R.id.txt_tap_to_rate).text = GarsanixUtils.getString(activity!!, getString(R.string.tap_to_rate))
    }

    /**
     * Posts the rating and review. When offline, it shows a network snackbar and sends nothing.
     */
    fun doAddSPReview(rating: String, review: String) {

        if (Connectivity.isConnected(activity)) {

            GarsanixUtils.showProgressDialog(activity!!, true)

            // The request runs on the IO scheduler and results come back on the main thread. The
            // isAdded checks drop results that arrive after the fragment has been detached, since
            // activity!! and getString would throw then.
            addSpReview(rating, review).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    if (!isAdded) return@subscribe
                    if (model != null) {
                        if (model.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // Only a 200 status leads on to the success dialog and then
                            // navigation; any other status just shows the server message.
                            showSuccessDialog(model.message)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, { e ->
                    if (!isAdded) return@subscribe
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the only way out and navigation to the
     * completed-service screen always follows.
     */
    private fun showSuccessDialog(message: String?) {
        val alertDialog = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(message)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, GarsanixUtils.getString(activity!!, getString(R.string.ok))) { _, _ ->
            alertDialog.dismiss()
            openCompletedServiceDetails()
        }
        alertDialog.show()
    }

    /**
     * Loads the charge breakdown (labour, other amount, tip, promo code, refund) into the fields
     * the payment summary reads. It updates no views. It is called only from setupUI, so requestId
     * has already been replaced by the server's value.
     */
    private fun doGetProviderProfile() {
        if (Connectivity.isConnected(activity)) {

            GarsanixUtils.showProgressDialog(activity!!, true)

            providerProfile().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    if (model != null) {
                        // The server's string and float values are copied as they are. The summary
                        // dialog parses promocode_value later, so a bad value fails only when the
                        // user taps the summary.
                        if (model.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            serviceCharge = model.data.labour_amount
                            promocode = model.data.promocode
                            promocodeType = model.data.promocode_type
                            promocodeValue = model.data.promocode_value
                            otherCharge = model.data.other_amount
                            tip = model.data.tip
                            refundStatus = model.data.refund_status
                            refundStatus = model.data.refund_status
                            refundPercentage = model.data.refund_percentage
                            refundValue = model.data.refund_amount
                            promocodeAmountForUser = model.data.promocode_amount_for_user
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, { e ->
                    GarsanixUtils.dismissProgressDialog()
                    if (!isAdded) return@subscribe
                    Log.e("API error", e.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Fetches the request detail that drives the whole screen. On status 200 it stores the profile
     * and fills the views; a non-200 status leaves spProfile uninitialised.
     */
    private fun doGetProviderProfileForNotification() {
        if (Connectivity.isConnected(activity)) {

            GarsanixUtils.showProgressDialog(activity!!, true)

            providerProfileForNotification().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    if (!isAdded) return@subscribe
                    if (model != null) {
                        if (model.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            spProfile = model.data
                            setupUI(model.data)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, { e ->
                    if (!isAdded) return@subscribe
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * The request body is a single field holding the request id taken from the arguments.
     */
    private fun providerProfileForNotification(): Observable<SPProfileModel> {
        val map = HashMap<String, String>()
        map["request_id"] = requestId.toString()
        return APIServices().getApiInterface().getrequestdetailforuser(map)
    }

    /**
     * Sends provider, category, request and company ids with the rating and review text; an empty
     * review is sent as an empty string.
     */
    private fun addSpReview(rating: String, review: String): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["sp_user_id"] = providerId.toString()
        map["category_id"] = categoryId.toString()
        map["request_id"] = requestId.toString()
        map["rating"] = rating
        map["review"] = review
        map["company_id"] = companyId.toString()
        return APIServices().getApiInterface().addSPReview(map)
    }

    /**
     * Copies contact and company data into fields that other handlers use, fills every view from
     * the detail, and then starts the charge load.
     */
    private fun setupUI(data: SPProfileData) {
        phoneWithCountryCode = data.country_code + " " + data.phone
        // requestId is overwritten with the server's value. Later review and charge calls use this
        // value rather than the argument.
        requestId = data.request_id
        recurringType = data.recurring_type
        // The plus string is added at the front only if the joined "country_code phone" text does
        // not already contain it, so a code that already has it is not prefixed twice.
        if (!phoneWithCountryCode.contains(getString(R.string.plus))) {
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        }
        companyId = data.company_id
        companyName = data.company_name

        // Only "recurring" requests show the work history link and the start and end date block;
        // any other value shows the one-off layout.
        if (data.recurring_type == "recurring") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_non_recurring).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service).visibility = View.VISIBLE
            // starttime and endtime are numeric timestamp strings and are parsed with toLong. An
            // empty endtime shows "-", and any other non-numeric value throws.
            requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_start_date).text = GarsanixUtils.getDateTimeFirebase(data.starttime.toLong(), "MMM dd, yyyy")
            if (data.endtime == "") {
                requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_end_date).text = "-"
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_end_date).text = GarsanixUtils.getDateTimeFirebase(data.endtime.toLong(), "MMM dd, yyyy")
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llr_non_recurring).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service).visibility = View.GONE
        }

        // The listener is attached for every request type but can only be tapped when the link is
        // visible. It casts context to HomeActivity, so the host must be that activity.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setOnClickListener {
            val workHistoryFragment = WorkHistoryFragment()
            val bundle = Bundle()
            bundle.putInt("request_id", data.request_id)
            workHistoryFragment.arguments = bundle
            val fragmentTransaction = (context as HomeActivity).supportFragmentManager?.beginTransaction()
            fragmentTransaction?.addToBackStack(null)
            fragmentTransaction?.add(R.id.frameContainer, workHistoryFragment)?.commit()
        }

        // An empty company name hides the label instead of leaving a blank line.
        if (data.company_name != "") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text = data.company_name
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.GONE
        }

        requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile).setImageURI(data.profile_image)
        // The same fullname format fills the header, the toolbar title and providerName, which the
        // rating dialog title uses.
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(R.string.fullname, data.first_name, data.last_name)
        providerName = getString(R.string.fullname, data.first_name, data.last_name)
        providerFirstName = data.first_name
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.fullname, data.first_name, data.last_name)
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating = data.average_rating.toFloat()

        // Above five reviews, the count is rounded by GarsanixUtils.roundUp5 and shown with the
        // "plus" wording. Exactly one review uses the singular string, and zero and two to five
        // use the plural.
        if (data.total_reviews > 5) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.plus_reviews, GarsanixUtils.roundUp5(data.total_reviews.toDouble()).toString())
        } else if (data.total_reviews == 1) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_review, data.total_reviews.toString())
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_reviews, data.total_reviews.toString())
        }

        // Both rate and amount use the logged-in user's currency symbol, not a value from the
        // request detail.
        val loggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
        requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(R.string.rate_per_hour, loggedInUser.currency_symbol, data.rate.toString())
        requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = GarsanixUtils.getDateTimeFirebase(data.starttime.toLong(), "hh:mm a")
        if (data.endtime == "") {
            requireView().findViewById<AppCompatTextView>(R.id.tv_end_time).text = "-"
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_end_time).text = GarsanixUtils.getDateTimeFirebase(data.endtime.toLong(), "hh:mm a")
        }
        // The duration string is rounded to a whole Long before formatting, so "90.6" is passed as
        // 91.
        requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = GarsanixUtils.getDuration(Math.round(data.duration.toDouble()), context!!)

        // A non-empty paid amount is rounded to 2 places by GarsanixUtils.round; an empty one is
        // put into the price format as it is.
        if (data.paid_amount != "") {
            val paidAmount = GarsanixUtils.round(data.paid_amount.toDouble(), 2)
            requireView().findViewById<AppCompatTextView>(R.id.tv_amount).text = getString(R.string.dollar_price, loggedInUser.currency_symbol, paidAmount.toString())
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_amount).text = getString(R.string.dollar_price, loggedInUser.currency_symbol, data.paid_amount)
        }
        // The category label comes from the fragment arguments, not from the server response.
        requireView().findViewById<AppCompatTextView>(R.id.tv_category).text = categoryName

        // The charge load starts only after the request detail has arrived, so both calls use the
        // server's request id.
        doGetProviderProfile()
    }

    /**
     * The request body is a single request_id field, holding the value that setupUI has already
     * updated.
     */
    private fun providerProfile(): Observable<CompletedServiceDetailsModel> {
        val map = HashMap<String, String>()
        map["request_id"] = requestId.toString()
        return APIServices().getApiInterface().getCompletedServiceDetailsForUser(map)
    }

    /**
     * Passes the ids on to CompletedServiceDetailFragment. The "cat_name" key carries providerName
     * and the request id goes as an Int.
     */
    private fun openCompletedServiceDetails() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", providerName)
        bundle.putInt("request_id", requestId)
        val completedServiceDetailFragment = CompletedServiceDetailFragment()
        completedServiceDetailFragment.arguments = bundle
        // popBackStack is asynchronous and removes the current top back stack entry. The new
        // fragment is then added with its own back stack entry, so Back does not return to this
        // screen.
        activity?.supportFragmentManager?.popBackStack()
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.add(R.id.frameContainer, completedServiceDetailFragment)?.commit()
    }
}
