package com.garsanix.user.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.PaypalModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import com.paypal.android.sdk.payments.PaymentConfirmation

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONException

class NotificationDetailsFragment : Fragment() {

    var requestId: Int = 0
    private lateinit var spProfileData: SPProfileData
    // PayPal related
    private val PAYPAL_REQUEST_CODE = 100

    private var finalTip = 0f

    private fun callConfirmPayment(finalAmount: Float, tip: Float) {
        if (Connectivity.isConnected(activity)) {
            // activity!! throws if the fragment is detached by the time this runs; the callbacks
            // below make the same assumption.
            GarsanixUtils.showProgressDialog(activity!!, true)
            confirmPayment(finalAmount, tip).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<CommonModel> {
                    // On status 200 the progress dialog is not dismissed here; it stays up behind
                    // the success alert.
                    if (it != null) {
                        if (it.status == 200) {
                            GarsanixUtils.showSnackBar(it.message, activity)
                            // The success alert is always built as non-recurring, so its OK button
                            // goes on to openAfterPayment.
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

    private fun confirmPayment(totalAmount: Float, tip: Float): Observable<CommonModel> {
        // The promo code comes from the stored logged-in user, not from this screen.
        val userModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
        return APIServices().getApiInterface().confirmPayment(
            userModel.promocode_id,
            totalAmount,
            tip,
            requestId
        )
    }

    private fun alertSuccess(message: String?, recurringType: String?) {
        val alertDialog = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.garsanix))
        alertDialog.setMessage(message)
        // Not cancelable, so the OK button is the only way out of the dialog.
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
        // Only the request code is checked, so any result for PAYPAL_REQUEST_CODE, including a
        // cancel, goes to paymentConfirmed; the resultCode branches below run only for other
        // request codes.
        if (requestCode == PAYPAL_REQUEST_CODE) {
            Log.i("paymentExample", "Payment success.")
            paymentConfirmed(data)
        } else if (resultCode == 2) {
            Log.i(
                "paymentExample",
                "An invalid Payment or PayPalConfiguration was submitted. Please see the docs."
            )
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("paymentExample", "The user canceled.")
        }
    }

    private fun paymentConfirmed(data: Intent?) {
        if (data != null) {
            // A missing confirmation extra returns without dismissing the progress dialog, unlike
            // the null-data and null-confirm paths.
            if (data.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation") != null) {
                val confirm =
                    data.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")
                if (confirm != null) {
                    try {
                        val gson =
                            Gson().fromJson(confirm.toJSONObject().toString(4), PaypalModel::class.java)
                        Log.i(
                            "paymentExample", confirm.toJSONObject().toString(4)
                        )

                        val paypalResponse = gson.response

                        // Only an "approved" state leads to a server call; any other state or a
                        // missing response is ignored and the progress dialog stays up.
                        if (paypalResponse?.state == "approved") {
                            // Any recurring_type other than exactly "non_recurring", including
                            // null, takes the recurring API path. This reads spProfileData, which
                            // is lateinit and throws if it was never assigned.
                            if (spProfileData.recurring_type == "non_recurring")
                                callPaypalPaymentApiForNonRecurring(
                                    finalTip,
                                    gson
                                )
                            else
                                callPaypalPaymentApiRecurring(
                                    finalTip,
                                    gson
                                )
                        }
                    } catch (e: JSONException) {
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

    /**
     * Skipping super means the fragment's view hierarchy and child fragment state are not written
     * to outState, so nothing here is restored after the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // no state is saved
    }

}
