package com.garsanix.user.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.firebase.database.ServerValue
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.customDialogs.PaymentDetailsDialog
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.PaypalModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PaymentActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

class NotificationDetailsFragment : Fragment() {

    private lateinit var paymentDetailsDialog: PaymentDetailsDialog
    private lateinit var spProfileData: SPProfileData
    private lateinit var userData: SignUpModelData
    private var tvFinalAmount: Float = 0.0f
    private var finalTip: Float = 0.0f
    internal var requestId: Int = 0
    internal var currentServerTimestamp: Long = 0
    private var categoryId: Int = 0
    private var providerId: Int = 0
    private var categoryName: String = ""
    private var serviceStartTime: Long = 0
    private var totalTimeInMiliSeconds: Long = 0
    private var showDialog: Boolean = true

    private val PAYPAL_REQUEST_CODE = 7

    private fun showPaymentDialog(
        serviceCharge: String,
        otherCharge: String,
        promocode: String,
        promocodeType: String,
        promocodeValue: String
    ) {
        // A null description is replaced by an empty string; apart from that, both branches build
        // the same dialog.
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
        paymentDetailsDialog.showDialog()
        paymentDetailsDialog.setOnItemClick(object : PaymentDetailsDialog.OnItemClick {
            override fun buttonClick(finalAmount: String, tip: String, paymentDescription: String) {

                // An empty Stripe customer id sends the user to add a card first, and this check
                // comes before the recurring check, so a recurring user without a card also goes
                // there.
                if (userData.stripe_cust_id.length == 0) {
                    openAddCardAndPayFragment(finalAmount.toFloat(),tip.toFloat())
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
                // These are kept in fields because the PayPal result comes back later through the
                // activity result, after this callback has returned.
                tvFinalAmount = finalAmount.toFloat()
                finalTip = tip.toFloat()
                // A zero final amount skips the PayPal checkout entirely and goes straight to the
                // server confirmation with a null PayPal model, so no payment id is sent.
                if (tvFinalAmount != 0.0f) {
                    // BigDecimal is built from the string as the dialog produced it, not from the
                    // parsed Float, so the charged amount keeps the dialog's exact decimal text.
                    val payment: PayPalPayment =
                        PayPalPayment(
                            BigDecimal(finalAmount),
                            "MXN",
                            "Service Fees",
                            PayPalPayment.PAYMENT_INTENT_SALE
                        );
                    val intent: Intent = Intent(context, PaymentActivity::class.java);
                    intent.putExtra(
                        PaymentActivity.EXTRA_PAYPAL_CONFIGURATION,
                        payPalConfig
                    );
                    intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

                    // The result is matched by PAYPAL_REQUEST_CODE, so that code must stay unique
                    // among the requests this fragment starts.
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

    private fun callPaypalPaymentApiRecurring(tip: Float,paypalModel: PaypalModel?) {

        // Nothing is done when the fragment has no activity, so no dialog or snackbar is shown.
        activity?.let {
            if (Connectivity.isConnected(it)) {
                GarsanixUtils.showProgressDialog(activity!! as Context, true)
                payPalPayoutsForRecurring(tip,paypalModel)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<CommonModel> {
                        override fun accept(model: CommonModel?) {
                            // The response can arrive after the fragment is detached, and
                            // requireView() below would then throw, so late results are dropped.
                            if (!isAdded) {
                                return
                            }
                            // A null model does nothing, and the progress dialog is left showing.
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
                                    // The Firebase request record is written only after the server
                                    // reports status 200. Both timestamps are set by the Firebase
                                    // server, which keeps them consistent across devices.
                                    FirebaseHelper.addRequestModel(requestId, requestModel)
                                    // Finding this view by id only works while the fragment's
                                    // layout holds R.id.llr_recurring_service_btn.
                                    requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                        View.VISIBLE
                                    // Show the success alert
                                    alertSuccess(model.message, "recurring")
                                } else {
                                    GarsanixUtils.dismissProgressDialog()
                                    GarsanixUtils.showSnackBar(
                                        model?.message,
                                        activity
                                    )
                                }
                            }
                        }
                    }, object : Consumer<Throwable> {
                        // Every error path dismisses the progress dialog before showing the
                        // message, so the screen is not left blocked.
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
     * Returns the recurring PayPal confirmation call. The PayPal response id is sent when present;
     * with no model or no id, null is sent instead.
     */
    private fun payPalPayoutsForRecurring(tip: Float,paypalModel: PaypalModel?): Observable<CommonModel> {
        val apiServices = APIServices()
        if (paypalModel != null) {
            // This assumes a non-null model always carries a response; a model with a null
            // response throws here.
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
     * Confirms a recurring payment that is charged to the saved card, sending only the tip; the
     * final amount is not passed.
     */
    private fun callConfirmPaymentForRecurring(tip: Float) {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!! as Context, true)
            confirmRecurringPayment(tip)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    // Unlike the PayPal path, this has no isAdded check, so requireView() assumes
                    // the fragment is still attached when the result arrives.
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
                                GarsanixUtils.showSnackBar(model?.message, activity)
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

    private fun confirmRecurringPayment(tip: Float): Observable<CommonModel> {
        // The promocode id is read from the stored logged-in user here, whereas the PayPal path
        // uses userData, so the two paths must read the same source for their values to match.
        val loggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        val apiServices = APIServices()
        return apiServices.apiInterface.confirmPaymentForRecurring(
            loggedInUser.promocode_id.toString(),
            tip.toString(), requestId, spProfileData.history_id
        )
    }

    /**
     * Opens the card screen with everything it needs to finish the payment and update the request
     * itself. The bundle keys must match the ones AddCardAndPayFragment reads.
     */
    private fun openAddCardAndPayFragment(
        totalAmount: Float,
        tip: Float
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
        val addCardAndPayFragment = AddCardAndPayFragment()
        addCardAndPayFragment.arguments = bundle
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // The card screen is added on top rather than replacing this one, so pressing back
            // returns here with this fragment's state still in place.
            add(R.id.frameContainer, addCardAndPayFragment)
            addToBackStack(null)
        }?.commit()
    }

}
