package com.garsanix.user.fragments

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.R
import com.garsanix.user.activities.HomeActivity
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
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

class NotificationDetailsFragment : Fragment() {
    var requestId = 0
    private var categoryId = 0
    private var categoryName: String? = ""
    private var providerId = 0
    private lateinit var spProfileData: SPProfileData
    var currentServerTimestamp: Long = 0
    private lateinit var userData: SignUpModelData

    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    private val currentTimeStampValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A missing or null node leaves the timestamp at 0, and that 0 is what
            // acceptStartRequest and acceptEndRequest then send as starttime or endtime.
            currentServerTimestamp = dataSnapshot.getValue(Long::class.java) ?: 0
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    // Writes the server timestamp for this request, then reads it back once.
    private fun doValueEventForTimer() {
        requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.VISIBLE
        // The read is chained inside the completion listener so it only runs after the write
        // finishes; a read started earlier could return the previous value or none. The error
        // argument is ignored, so the read also runs after a failed write.
        FirebaseHelper.getCurrentTimeStamp(requestId).setValue(ServerValue.TIMESTAMP,
            DatabaseReference.CompletionListener { _: DatabaseError?, _: DatabaseReference ->
                FirebaseHelper.getCurrentTimeStamp(requestId)
                    .addListenerForSingleValueEvent(currentTimeStampValueEventListner)
            })
    }

    private fun providerProfileForNotification(): Observable<SPProfileModel> {
        val map = HashMap<String, String>()
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.getrequestdetailforuser(map)
    }

    private fun acceptStartRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map["status"] = getString(R.string.in_progress)
        // This is the last value fetched by doValueEventForTimer; if that read has not finished
        // yet, the field still holds 0 or an older timestamp.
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
        // Same timestamp field as the start time, so an end accepted before a fresh read reuses
        // whatever value was stored last.
        map["endtime"] = currentServerTimestamp.toString()
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    private fun rejectEndRequest(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        // Rejecting the end sets the task back to in progress, the same status that accepting the
        // start sends.
        map["status"] = getString(R.string.in_progress)
        map["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(map)
    }

    private fun openPaymentFragment() {
        // The fragment may already be detached when a network callback lands here; without this
        // check the activity cast below would fail on null.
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

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is removed here because the database reference outlives the view and would
        // otherwise keep calling into a destroyed fragment.
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        // Bus registration ends with the view, so refresh-language events only reach this fragment
        // while it has a view.
        GlobalBus.getBus().unregister(this)
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // A language refresh rebuilds the views so the labels are loaded again from resources in
        // the new locale.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    private fun callGetPaymentSummary() {
        if (Connectivity.isConnected(getActivity())) {
            GarsanixUtils.showProgressDialog(getActivity()!!, true)
            getPaymentSummary().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer { paymentDetailsModel: PaymentDetailsModel? ->
                    if (paymentDetailsModel != null) {
                        // Only status 200 opens the payment dialog; any other status shows the
                        // server message. A null body dismisses nothing, so the progress dialog
                        // stays up.
                        if (paymentDetailsModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            showPaymentDialog(
                                paymentDetailsModel.data.labour_amount.toString(),
                                paymentDetailsModel.data.other_amount.toString(),paymentDetailsModel.data.promocode,
                                paymentDetailsModel.data.promocode_type,paymentDetailsModel.data.promocode_value)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(paymentDetailsModel.message,
                                getActivity() as Activity?)
                        }
                    }
                },
                Consumer { throwable: Throwable? ->
                    GarsanixUtils.dismissProgressDialog()
                    // Network and parse failures all end here; the user sees a generic message and
                    // the throwable is only logged.
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.something_went_wrong)),
                        getActivity() as Activity?)
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.err_network_response)),
                getActivity() as Activity?)
        }
    }

    private fun getPaymentSummary(): Observable<PaymentDetailsModel> {
        return APIServices().apiInterface.getpaymentsummary(requestId.toString())
    }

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
                                getActivity() as Activity?)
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
                        getActivity() as Activity?)
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.err_network_response)),
                getActivity() as Activity?)
        }
    }

    private fun getPaySummaryForRecurring(): Observable<PaymentDetailsModel> {
        // These visibility changes run as soon as the observable is built, before the request is
        // sent, so the pending-payment layout shows even if the call fails.
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
        return APIServices().apiInterface
            .getpaymentsummaryForRecurring(requestId.toString(), spProfileData.history_id)
    }

    private fun callPaypalPaymentApiForNonRecurring(tip: Float, paypalModel: PaypalModel?) {
        // Returns early when the fragment has no activity, because the progress dialog and
        // snackbar below need one.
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
                            // The "non_recurring" tag tells the success alert which kind of
                            // payment has just finished.
                            alertSuccess(commonModel.message, "non_recurring")
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.message,
                                getActivity() as Activity?)
                        }
                    }
                },
                Consumer { throwable: Throwable? ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.something_went_wrong)),
                        getActivity() as Activity?)
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(getActivity()!!, getString(R.string.err_network_response)),
                getActivity() as Activity?)
        }
    }

    private fun payPalPaymentPayouts(tip: Float, paypalModel: PaypalModel?): Observable<CommonModel> {
        return if (paypalModel != null) {
            // The non-null assertion means a model with a null response throws here; only a null
            // model or a null id falls back to a null transaction id.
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

}
