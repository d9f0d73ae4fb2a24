package com.garsanix.user.fragments

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.firebase.database.ServerValue
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SPProfileModel
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Shows a notification's service request details and handles rejecting an end request, writing the
 * matching service state to Firebase after the server accepts it.
 */
class NotificationDetailsFragment : Fragment() {

    private lateinit var spProfileData: SPProfileData
    private var serviceStartTime : Long = 0
    private var serviceResumeTime : Long = 0
    private var requestId = 0


    private var totalTimeInMiliSeconds : Long = 0
    private var serviceStatus = -1

    /**
     * Sets the labels from GarsanixUtils.getString and must run after the view exists, since every
     * lookup goes through requireView.
     */
    private fun initViews() {

        (requireView().findViewById(R.id.txt_service_req_detail) as AppCompatTextView).text =
            GarsanixUtils.getString(
                requireActivity(),
                getString(R.string.Service_Request_Details)
            )

        val historyText =
            GarsanixUtils.getString(requireActivity(), getString(R.string.work_history))

        (requireView().findViewById(R.id.txt_work_history) as AppCompatTextView).movementMethod =
            LinkMovementMethod.getInstance()

        (requireView().findViewById(R.id.txt_work_history) as AppCompatTextView).setText(
            historyText,
            TextView.BufferType.SPANNABLE
        )

        // The cast works only because the text was set with BufferType.SPANNABLE just above; with
        // the default buffer type the text is not a Spannable and this cast throws.
        val clickableSpan = (requireView().findViewById(R.id.txt_work_history) as AppCompatTextView).text as Spannable
        // indexOf of a string in itself is always 0, so the underline spans the whole work history
        // text, from 0 to its length.
        clickableSpan.setSpan(
            UnderlineSpan(),
            historyText.indexOf(historyText),
            historyText.indexOf(historyText) + historyText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        (requireView().findViewById(R.id.txt_start_date) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.start_date))
        (requireView().findViewById(R.id.txt_start_time) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.start_time))
        (requireView().findViewById(R.id.txt_recurring_service_start_date) as AppCompatTextView).text =
            GarsanixUtils.getString(
                requireActivity(),
                getString(R.string.recurring_service_start_date)
            )
        (requireView().findViewById(R.id.txt_duration) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.duration))
        (requireView().findViewById(R.id.txt_paid_amount) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.paid_amount))
        (requireView().findViewById(R.id.txt_work_duration) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.work_duration))
        (requireView().findViewById(R.id.tv_accept) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.accept))
        (requireView().findViewById(R.id.tv_reject) as AppCompatTextView).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.reject))
        (requireView().findViewById(R.id.bt_paynow) as AppCompatButton).text =
            GarsanixUtils.getString(requireActivity(), getString(R.string.pay_now))
        (requireView().findViewById(R.id.btn_end_recurring_service) as AppCompatButton).text =
            GarsanixUtils.getString(
                requireActivity(),
                getString(R.string.end_recurring_service)
            )
        (requireView().findViewById(R.id.label_awaiting_sp_to_start) as AppCompatTextView).text =
            GarsanixUtils.getString(
                requireActivity(),
                getString(R.string.awaiting_sp_to_start)
            )
    }


    /**
     * Rejects the end request on the server, then on success writes a request model for requestId
     * to Firebase that holds the start time, the optional resume time and the total elapsed
     * milliseconds.
     */
    private fun doRejectEndRequest() {
        // With no connection no request is made and only the network error snackbar is shown.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            // The request runs on the io scheduler and the result is handled on the main thread,
            // because the handlers touch views and show dialogs.
            rejectEndRequest().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { model ->
                    if (model != null) {
                        // The progress dialog is dismissed on each branch, and also in the error
                        // consumer, so it never stays open after a response. A null model skips
                        // every branch and leaves the dialog showing.
                        if (model.status == 200) {
                            GarsanixUtils.dismissProgressDialog()



                            // A positive serviceResumeTime means a resume time is recorded, so it
                            // is sent as the third field; otherwise 0 is sent in its place.
                            if (serviceResumeTime > 0) {
                                // When serviceStatus is 1 the status 1 is written, whether or not
                                // a resume time exists.
                                if (serviceStatus == 1) {
                                    // ServerValue.TIMESTAMP is a placeholder that the Firebase
                                    // server swaps for its own clock when the write lands, so this
                                    // field does not depend on the device clock.
                                    val firebaseRequestModel = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        serviceResumeTime,
                                        0,
                                        totalTimeInMiliSeconds,
                                        1
                                    )
                                    FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                                } else {
                                    // With a resume time but serviceStatus other than 1, status 2
                                    // is written.
                                    val firebaseRequestModel = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        serviceResumeTime,
                                        0,
                                        totalTimeInMiliSeconds,
                                        2
                                    )
                                    FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                }

                            } else {

                                if (serviceStatus == 1) {
                                    val firebaseRequestModel = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        0,
                                        0,
                                        totalTimeInMiliSeconds,
                                        1

                                    )
                                    FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                                } else {
                                    // With no resume time and serviceStatus other than 1, status 0
                                    // is written, so the -1 initial value of serviceStatus ends up
                                    // here too.
                                    val firebaseRequestModel = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        0,
                                        0,
                                        totalTimeInMiliSeconds,
                                        0
                                    )
                                    FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                                }
                            }

                            // The started-service panel and the accept label are hidden only after
                            // a 200 response; on any other status or error they stay as they were.
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                        } else {

                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, Consumer { e ->

                    GarsanixUtils.dismissProgressDialog()
                    // The throwable is logged as text only, and the user sees a generic message.
                    Log.e("API error", e.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            requireActivity(),
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    requireActivity(),
                    getString(R.string.err_network_response)
                ), activity
            )
        }

    }

    /**
     * Loads the provider profile for this notification and fills the screen from it through
     * setupUI.
     */
    private fun doGetProviderProfileForNotification(){
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            providerProfileForNotification().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { model ->
                    if (model != null) {
                        if (model.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // spProfileData is lateinit and is assigned only here, after a 200
                            // response, so reading it before this call throws.
                            spProfileData = model.data
                            // The work history link is shown only for the "recurring" type; any
                            // other value, including null, hides it.
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                            }
                            setupUI(model.data)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, Consumer { e ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(
                            requireActivity(),
                            getString(R.string.something_went_wrong)
                        ), activity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    requireActivity(),
                    getString(R.string.err_network_response)
                ), activity
            )
        }
    }
}
