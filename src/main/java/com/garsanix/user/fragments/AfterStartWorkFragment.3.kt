package com.garsanix.user.fragments

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.firebase.database.ServerValue
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AfterStartWorkFragment : Fragment() {
    var requestId: Int = 0
    private var serviceStartTime: Long = 0
    private var totalTimeInMiliSeconds : Long = 0
    private var categoryName: String = ""

    private fun initViews() {
        view!!.findViewById<AppCompatTextView>(R.id.txt_service_req_detail).text =
            GarsanixUtils.getString(activity!!, getString(R.string.Service_Request_Details))
        val refreshStatus = GarsanixUtils.getString(activity!!, getString(R.string.work_history))
        view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).movementMethod = LinkMovementMethod.getInstance()
        view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).setText(refreshStatus, TextView.BufferType.SPANNABLE)
        // Underline the whole work history label
        (view!!.findViewById<AppCompatTextView>(R.id.txt_work_history).text as Spannable).setSpan(
            UnderlineSpan(), refreshStatus.indexOf(refreshStatus), refreshStatus.indexOf(
                refreshStatus
            ) + refreshStatus.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        view!!.findViewById<AppCompatTextView>(R.id.txt_start_date).text =
            GarsanixUtils.getString(activity!!, getString(R.string.start_date))
        view!!.findViewById<AppCompatTextView>(R.id.txt_start_time).text =
            GarsanixUtils.getString(activity!!, getString(R.string.start_time))
        view!!.findViewById<AppCompatTextView>(R.id.txt_recurring_service_start_date).text =
            GarsanixUtils.getString(activity!!, getString(R.string.recurring_service_start_date))
        view!!.findViewById<AppCompatTextView>(R.id.txt_duration).text =
            GarsanixUtils.getString(activity!!, getString(R.string.duration))
        view!!.findViewById<AppCompatTextView>(R.id.txt_paid_amount).text =
            GarsanixUtils.getString(activity!!, getString(R.string.paid_amount))
        view!!.findViewById<AppCompatTextView>(R.id.txt_work_duration).text =
            GarsanixUtils.getString(activity!!, getString(R.string.work_duration))
        view!!.findViewById<AppCompatTextView>(R.id.tv_accept).text =
            GarsanixUtils.getString(activity!!, getString(R.string.accept))
        view!!.findViewById<AppCompatTextView>(R.id.tv_reject).text =
            GarsanixUtils.getString(activity!!, getString(R.string.reject))
        view!!.findViewById<AppCompatButton>(R.id.bt_paynow).text =
            GarsanixUtils.getString(activity!!, getString(R.string.pay_now))
    }

    /**
     * Accepts the worker's start of work: after a 200 response it writes a fresh request node to
     * Firebase, stamped with server time, and for the Movers category it reveals the map button.
     */
    internal fun doAcceptStartRequest() {
        activity ?: return
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            acceptStartRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The result comes back on the main thread after the network call, so the
                    // fragment may already be detached; every later step uses view!!, getString
                    // and activity, which would fail once it is gone.
                    if (!isAdded) return@subscribe
                    // A null response leaves the progress dialog showing, because only the 200 and
                    // non-200 branches dismiss it.
                    if (it != null) {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()

                            // Both time fields use ServerValue.TIMESTAMP, so the Firebase server
                            // fills in its own clock on write and device clock skew does not
                            // affect the start time.
                            FirebaseHelper.addRequestModel(
                                requestId,
                                FirebaseRequestModel(
                                    ServerValue.TIMESTAMP,
                                    ServerValue.TIMESTAMP,
                                    0,
                                    0L,
                                    0L,
                                    0
                                )
                            )
                            // This compares against the localized string resource, so categoryName
                            // must hold the same text as R.string.Movers in the current locale for
                            // the map button to appear.
                            if (categoryName == getString(R.string.Movers)) {
                                view!!.findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                            }
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, activity)
                        }
                    }
                }, {
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", it.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(activity!!, getString(
                            R.string.something_went_wrong)),
                        activity
                    )
                })
        } else
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
    }

    /**
     * Declines the worker's start request: after a 200 response it marks the Firebase node for
     * requestId and goes to the profile details screen.
     */
    private fun doRejectStartRequest() {

        activity ?: return
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            rejectStartRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!isAdded) return@subscribe
                    if (it != null) {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // The Firebase node is marked before navigating away, so it is updated
                            // even though the fragment is about to be replaced.
                            FirebaseHelper.markAsAcceptedRequestNode(
                               requestId
                            )
                            openProfileDetailsFragment()
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, activity)
                        }
                    }
                },  {
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", it.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(activity!!, getString(
                            R.string.something_went_wrong)),
                        activity
                    )
                })
        } else
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
    }

    /**
     * Accepts the end of work: after a 200 response it rewrites the Firebase node with the stored
     * start time and total duration, then loads the payment summary and tells other screens to
     * refresh upcoming requests.
     */
    internal fun doAcceptEndRequest() {

        // Unlike the other two calls there is no early return when activity is null; that case
        // throws at activity!! and is caught below, so nothing is shown to the user.
        try {
            if (Connectivity.isConnected(activity)) {
                GarsanixUtils.showProgressDialog(activity!!, true)
                acceptEndRequest()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (!isAdded) return@subscribe
                        if (it != null) {
                            if (it.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // This write passes the stored serviceStartTime and
                                // totalTimeInMiliSeconds rather than server timestamps; both stay
                                // 0 unless they were set before this call.
                                FirebaseHelper.addRequestModel(
                                    requestId,
                                    FirebaseRequestModel(
                                        0,
                                        serviceStartTime,
                                        0,
                                        0L,
                                        totalTimeInMiliSeconds,
                                        4
                                    )
                                )

                                callGetPaymentSummary()


                                // Listeners on GlobalBus match on this exact message string, so
                                // changing it means changing every subscriber as well.
                                val data = Events.FragmentActivityMessage("refresh_upcoming_requests")
                                GlobalBus.getBus().post(data)

                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(it.message, activity)
                            }
                        }
                    },  {
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", it.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(activity!!, getString(
                                R.string.something_went_wrong)),
                            activity
                        )
                    })
            } else
                GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)

        } catch (e: Exception) {
            // This catch only covers setting up the call; errors from the request itself go to the
            // error lambda above.
            e.printStackTrace()
        }
    }

}
