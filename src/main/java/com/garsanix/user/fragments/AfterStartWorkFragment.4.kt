package com.garsanix.user.fragments

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.firebase.database.ServerValue
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.PaymentDetailsModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SPProfileModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AfterStartWorkFragment : Fragment() {
    /**
     * Works as a one-shot latch: 0 until setupUI has run once, then 1.
     */
    private var callSetUpMethod = 0
    /**
     * When true, the next successful profile load triggers the recurring payment summary.
     */
    private var callGetPaymentWS = false
    private var totalTimeInMiliSeconds: Long = 0
    private var serviceStartTime: Long = 0
    /**
     * Stays 0 until the service is resumed. A value above 0 selects the resumed branch in
     * doRejectEndRequest.
     */
    private var serviceResumeTime: Long = 0
    var requestId = 0
    private lateinit var spProfileData: SPProfileData
    /**
     * -1 until a status is assigned. doRejectEndRequest checks only for the value 1.
     */
    var serviceStatus = -1
    /**
     * Fetches the one-off payment summary and opens the payment dialog with its amounts and promo
     * fields. The progress dialog is dismissed on every path except a null body.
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
                        // A null body leaves the progress dialog open and shows nothing. Only
                        // status 200 is treated as success; any other status shows the server
                        // message.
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
            // When offline, no request is made and no progress dialog is shown.
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.err_network_response)), this.activity)
        }
    }

    /**
     * Same flow as callGetPaymentSummary, but it uses the recurring endpoint, which needs the
     * profile's history id, so the profile must be loaded first.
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
     * Switches the screen to the payment-pending layout before the request is built, so the layout
     * changes even if the call later fails or the device is offline when subscribed. spProfileData
     * must already be set, or reading history_id throws because the property is lateinit.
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
     * Only a 200 reply updates the shared request record and hides the started-service views.
     * Other replies leave both the record and the views unchanged.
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
                                // A positive resume time takes precedence over serviceStatus. That
                                // branch and the final else write the same record, with end time
                                // set from the server clock and state 2. Only serviceStatus 1
                                // without a resume time writes 0 as the end time and state 1.
                                if (serviceResumeTime > 0) {
                                    // ServerValue.TIMESTAMP is a placeholder that the database
                                    // replaces with its own clock on write, so the stored times do
                                    // not depend on the device clock.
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
     * Loads the provider profile. Both the deferred payment call and the one-time UI setup depend
     * on this response.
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
                                // The recurring payment summary reads spProfileData.history_id, so
                                // it can only run after the profile has loaded. The flag defers
                                // that call until this point and is cleared so a later profile
                                // reload does not ask for payment again.
                                if (callGetPaymentWS) {
                                    callGetPaySummForRecurService()
                                    callGetPaymentWS = false
                                }
                                // The work-history link is shown only when recurring_type is
                                // exactly "recurring". Any other value, including an empty one,
                                // hides it.
                                if (spProfileData.recurring_type == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }
                                // setupUI runs only on the first successful profile load. Later
                                // loads refresh spProfileData and the work-history link but leave
                                // the rest of the layout as it is.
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
}
