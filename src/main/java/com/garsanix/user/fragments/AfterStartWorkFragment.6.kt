package com.garsanix.user.fragments

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.R
import com.garsanix.user.customDialogs.PaymentDetailsDialog
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.PaymentDetailsModel
import com.garsanix.user.models.PaypalModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SPProfileModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import org.greenrobot.eventbus.Subscribe

class AfterStartWorkFragment : Fragment() {
    internal var requestId: Int = 0
    internal lateinit var spProfileData: SPProfileData
    private val PAYPAL_REQUEST_CODE: Int

    private lateinit var userData: SignUpModelData
    private var categoryId: Int = 0
    private var providerId: Int = 0
    private var callCostDetailWS = 0
    private var showDialog = true

    private val requestIdValueEventListner: ValueEventListener
    private val currentTimeStampValueEventListner: ValueEventListener
    internal var currentServerTimestamp: Long = 0

    private lateinit var paymentDetailsDialog: PaymentDetailsDialog
    private var tvFinalAmount: Float = 0.toFloat()
    private var finalTip: Float = 0.toFloat()
    private var paypalPaymentModel: PaypalModel? = null

    // Writes the server timestamp for this request, then reads it back once
    private fun doValueEventForTimer() {
        // Shows the progress bar and hides the started panel until the server timestamp has been
        // written and read back.
        view!!.findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        // The listener is attached only inside the write's completion callback, so the single read
        // happens after the write is applied. It runs even if the write failed, because the error
        // argument is ignored.
        FirebaseHelper.getCurrentTimeStamp(requestId)
                .setValue(ServerValue.TIMESTAMP, DatabaseReference.CompletionListener { _: DatabaseError?, _: DatabaseReference ->
                    FirebaseHelper.getCurrentTimeStamp(requestId)
                            .addListenerForSingleValueEvent(currentTimeStampValueEventListner)
                })
    }

    private fun providerProfile(): Observable<SPProfileModel> {
        val map = HashMap<String, String>()
        map["sp_user_id"] = providerId.toString()
        map["cat_id"] = categoryId.toString()
        return APIServices().apiInterface.getSPProfile(map)
    }

    private fun acceptStartRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.in_progress)
        // Sends currentServerTimestamp as the start time. It stays 0 until the timestamp listener
        // has stored a value, so calling this before the read completes sends "0".
        map["starttime"] = currentServerTimestamp.toString()
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    private fun rejectStartRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.started_rejected)
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    private fun acceptEndRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.end_accepted)
        // The end time comes from the same currentServerTimestamp field, so it is whatever value
        // the last timestamp read stored.
        map["endtime"] = currentServerTimestamp.toString()
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Switching the layout to the payment-pending state happens as soon as the Observable is
     * built, before the request is subscribed or answered.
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
     * Rejecting the end of the work sends the status back to in-progress, and no end time is sent.
     */
    private fun rejectEndRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.in_progress)
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    /**
     * Removes the request listener, unregisters from the event bus and stops the PayPal service.
     * Both context!! and the Firebase reference need a live fragment at this point.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        GlobalBus.bus.unregister(this)
        context!!.stopService(Intent(context, PayPalService::class.java))
        super.onDestroy()
    }

    /**
     * Detaches the request listener whenever the fragment is paused. onResume does not re-add it
     * here; it only restarts the timestamp write.
     */
    override fun onPause() {
        super.onPause()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    override fun onResume() {
        super.onResume()
        // Resets the cost-details call counter on each resume, so cost details may be fetched
        // again after returning to the screen.
        callCostDetailWS = 0
        doValueEventForTimer()
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Rebuilds the views when a language-refresh message arrives on the global bus, so the
        // texts follow the new locale.
        if (activityFragmentMessage.message == getString(R.string.refresh_language))
            initViews()
    }


    /**
     * couponOffValue.toFloat() throws NumberFormatException on an empty or non-numeric string.
     * servicePrice has its commas removed, e.g. "1,250.00" becomes "1250.00".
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
        // Guards against opening the dialog a second time when it is already showing.
        if (!paymentDetailsDialog.isDialogShow)
            paymentDetailsDialog.showDialog()

        paymentDetailsDialog.setOnItemClick(object : PaymentDetailsDialog.OnItemClick {
            override fun buttonClick(finalAmount: String, tip: String, paymentDescription: String) {
                // An empty stripe_cust_id means no saved card, so the user is sent to the add-card
                // screen. Otherwise the saved customer is charged directly.
                if (userData.stripe_cust_id.isEmpty()) {
                    if ( spProfileData.recurring_type == "recurring")
                        openAddCardAndPayFragment(finalAmount.toFloat(), tip.toFloat(),"recurring",paymentDescription)
                    else
                        openAddCardAndPayFragment(finalAmount.toFloat(), tip.toFloat(),"non_recurring",paymentDescription)
                } else {
                    if ( spProfileData.recurring_type == "recurring")
                        // A recurring charge passes only the tip; finalAmount is not passed on
                        // this path.
                        callConfirmPaymentForRecurring(tip.toFloat())
                    else
                        callConfirmPayment(finalAmount.toFloat(), tip.toFloat())
                }
            }

            override fun callPaypalPaymentClick(finalAmount: String, tip: String, paymentDescription: String) {
                // These values are kept in fields so they are still available when the PayPal
                // result returns to the fragment.
                tvFinalAmount = finalAmount.toFloat()
                finalTip = tip.toFloat()
                // A zero total skips the PayPal checkout, e.g. when a coupon covers the full
                // price. The payment is then confirmed straight to the API with only the tip.
                if(tvFinalAmount!=0.0f) {
                    // BigDecimal(finalAmount) keeps the exact decimal text, e.g. "149.50", and the
                    // amount is charged in MXN.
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
    private fun callPaypalPaymentApiForNonRecurring(tip: Float) {
        if (activity == null)
            return
        // Without a connection, only a snackbar is shown and no request is made.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            payPalPayoutsForNonRecurring(tip)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { model ->
                        if (!isAdded) {
                            return@Consumer
                        }
                        // A null model leaves the progress dialog showing.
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

    private fun payPalPayoutsForNonRecurring(tip: Float): Observable<CommonModel?> {
        // Sends the PayPal payment id when a PayPal result is stored. Otherwise null is sent,
        // which is the zero-amount path with no PayPal checkout. response!! throws if a model is
        // present but its response is null.
        return if (paypalPaymentModel != null && paypalPaymentModel!!.response!!.id != null)
            APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId, paypalPaymentModel!!.response!!.id)
        else APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId, null)
    }
}
