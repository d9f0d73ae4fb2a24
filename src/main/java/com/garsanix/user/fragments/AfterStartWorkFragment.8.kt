package com.garsanix.user.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.PaymentDetailsModel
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
import io.reactivex.schedulers.Schedulers
import org.json.JSONException

class AfterStartWorkFragment : Fragment() {
    private val PAYPAL_REQUEST_CODE = 0
    var requestId = 0
    private var paypalPaymentModel: PaypalModel? = null
    private var finalTip = 0f
    lateinit var spProfileData: SPProfileData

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
                            // The response can arrive after the fragment is detached, and the
                            // activity and view calls below would then throw; in that case the
                            // progress dialog is also left open.
                            return@subscribe
                        }
                        // A null body is ignored without dismissing the progress dialog or showing
                        // any message.
                        if (model != null) {
                            if (model.status == 200) {
                                GarsanixUtils.dismissProgressDialog()

                                //ADD THIS REQUEST TO FIREBASE REALTIME DATABASE
                                val firebaseRequestModel =
                                    FirebaseRequestModel(0, 0, 0, 0L, 0L, 7)
                                // requestId must be set before this call; its default of 0 would
                                // write under request 0.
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
                    // The error is only logged; the user sees a generic message, not the server's
                    // text.
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            activity!!,
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                }
        } else {
            // With no connection no request is made and no progress dialog is shown, so there is
            // nothing to dismiss.
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }

    private fun finalEndRecurringService(): Observable<CommonModel?> {
        return APIServices().getApiInterface().finalEndRecurringService(requestId)
    }

    private fun alertSuccess(message: String, recurringType: String) {
        val alertDialog1 =
            AlertDialog.Builder(activity!!, R.style.AlertDialogStyle).create()
        alertDialog1.setTitle(getString(R.string.garsanix))
        alertDialog1.setMessage(message)
        // The dialog is not cancelable, so OK is the only way out and always runs one of the two
        // branches.
        alertDialog1.setCancelable(false)

        // This refresh event is posted as soon as the dialog is built, before the user presses OK,
        // so listeners refresh even if the button is never tapped.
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
                            // Skipping detached fragments matters here because requireView throws
                            // once the view is gone.
                            return@subscribe
                        }
                        if (model != null) {
                            if (model.status == 200) {
                                GarsanixUtils.dismissProgressDialog()

                                val labourCost = model.data.labour_amount
                                val otherCost = model.data.other_amount

                                // Amounts go through the dollar_zero_value format, which takes the
                                // currency symbol first and then the amount as a string.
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

    private fun getCostDetails(): Observable<PaymentDetailsModel?> {
        return APIServices().getApiInterface().getpaymentsummary(requestId.toString())
    }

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
                            // Same guard as in GetCostDetails: requireView and the string lookups
                            // below need an attached fragment.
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
     * The recurring summary is looked up by the request id together with the history id of this
     * occurrence, not by the request id alone.
     */
    private fun getCostDetailsForRecurring(): Observable<PaymentDetailsModel?> {
        // spProfileData is lateinit, so this call throws if it was not assigned before the
        // recurring summary is requested.
        return APIServices().getApiInterface()
            .getpaymentsummaryForRecurring(requestId.toString(), spProfileData.history_id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PAYPAL_REQUEST_CODE is checked before resultCode, so any result for this request code,
        // including a cancel, goes to paymentConfirmed; the later branches only run for other
        // request codes.
        if (requestCode == PAYPAL_REQUEST_CODE) {
            Log.i("paymentExample", "Payment success.")
            GarsanixUtils.showProgressDialog(activity!!, false)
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

    //PAYPAL PAYMENT
    private fun paymentConfirmed(data: Intent?) {
        data?.let {
            // The PayPal confirmation is read under this extra key; if the intent lacks it,
            // nothing is dismissed here, so the dialog shown in onActivityResult stays up.
            if (data.getParcelableExtra<Parcelable>("com.paypal.android.sdk.paymentConfirmation") != null) {
                val confirm =
                    data.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")
                if (confirm != null) {
                    try {
                        // The first progress dialog is closed before parsing so that a second one
                        // can be shown for the payment API call without stacking.
                        GarsanixUtils.dismissProgressDialog()
                        // The confirmation JSON is pretty-printed with an indent of 4, which only
                        // affects the logged text; Gson parses it the same either way.
                        val paymentDetails = confirm.toJSONObject().toString(4)
                        paypalPaymentModel =
                            Gson().fromJson(paymentDetails, PaypalModel::class.java)
                        Log.i("paymentExample", paymentDetails)
                        // Only an "approved" state goes on to the payment API; any other state
                        // leaves no dialog open and shows nothing to the user.
                        if (paypalPaymentModel?.response?.state == "approved") {
                            GarsanixUtils.showProgressDialog(activity!!, false)
                            // Only the exact value "non_recurring" takes the non-recurring path;
                            // any other recurring_type, including an empty one, is charged as
                            // recurring.
                            if (spProfileData.recurring_type == "non_recurring")
                                // finalTip starts at 0f, so unless it was set before the PayPal
                                // flow the payment is sent with no tip.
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
