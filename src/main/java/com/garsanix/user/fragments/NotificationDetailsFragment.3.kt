package com.garsanix.user.fragments

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import com.google.firebase.database.ServerValue
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Fragment that runs the accept, reject and end steps of a service request: each calls the API,
 * then mirrors the result into the Firebase request node.
 */
class NotificationDetailsFragment : Fragment() {
    private var totalTimeInMiliSeconds: Long = 0
    private var serviceStartTime: Long = 0
    private var categoryName: String = ""
    /**
     * Request id sent to every API call and used as the Firebase node key; it must be set before
     * any action runs.
     */
    var requestId = 0

    private fun callFinalEndRecurringService() {
        // When offline no call is made and no progress dialog is shown, so nothing is left to
        // dismiss.
        if (Connectivity.isConnected(activity as Context?)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            val observable: Observable<CommonModel> = finalEndRecurringService()
            // The request runs on the io scheduler and the result is handled on the main thread,
            // since the callbacks touch dialogs, snackbars and views.
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { commonModel ->
                        if (commonModel != null) {
                            // A null model skips both branches, leaving the progress dialog open.
                            if (commonModel.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // Status 7 is written only after the server returns 200, so
                                // Firebase never shows the recurring service as ended when the API
                                // call failed.
                                FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(0, 0, 0, 0, 0, 7))
                                openAfterPayment()
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(commonModel.getMessage(), activity)
                            }
                        }
                    }, Consumer { throwable ->
                        GarsanixUtils.dismissProgressDialog()
                        // Any throwable, including a network failure after the connectivity check
                        // passed, dismisses the dialog and shows a generic message.
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!! as Activity, getString(R.string.something_went_wrong)), activity)
                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!! as Activity, getString(R.string.err_network_response)), activity)
        }
    }

    private fun finalEndRecurringService(): Observable<CommonModel> {
        return APIServices().apiInterface.finalEndRecurringService(requestId)
    }

    fun doAcceptStartRequest() {
        if (Connectivity.isConnected(activity as Context?)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            val observable: Observable<CommonModel> = acceptStartRequest()

            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // Both start fields take ServerValue.TIMESTAMP, so the Firebase server
                            // fills in its own clock time on write rather than the device's; the
                            // trailing 0 status differs from the 4 and 7 written at the end steps.
                            FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(ServerValue.TIMESTAMP, ServerValue.TIMESTAMP,
                                    0, 0, 0, 0))
                            // The map button is shown only for the Movers category, and only once
                            // the start is accepted; requireView() throws if the view was already
                            // destroyed when the response arrives.
                            if (categoryName == getString(R.string.Movers)) {
                                requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                            }

                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.getMessage(), activity)
                        }

                    }
                }, Consumer { throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!! as Activity, getString(R.string.something_went_wrong)), activity)
                })

        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!! as Activity, getString(R.string.err_network_response)), activity)
        }
    }

    private fun doRejectStartRequest() {
        if (Connectivity.isConnected(activity as Context?)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            val observable: Observable<CommonModel> = rejectStartRequest()

            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // Rejecting the start request still marks the Firebase node as
                            // accepted; the node change follows only a 200 response.
                            FirebaseHelper.markAsAcceptedRequestNode(requestId)
                            // Other screens listening on the bus reload upcoming requests before
                            // this fragment is popped, so the list no longer shows the rejected
                            // request.
                            val message = Events.FragmentActivityMessage("refresh_upcoming_requests")
                            GlobalBus.getBus().post(message);
                            // Leaves the screen only on success; on failure the user stays here
                            // with the server's message.
                            activity!!.onBackPressed()

                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.getMessage(), activity)
                        }

                    }
                }, Consumer { throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!! as Activity, getString(R.string.something_went_wrong)), activity)
                })

        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!! as Activity, getString(R.string.err_network_response)), activity)
        }
    }

    fun doAcceptEndRequest() {
        if (Connectivity.isConnected(activity as Context?)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            val observable: Observable<CommonModel> = acceptEndRequest()

            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            // Writes status 4 with the start time and total duration held in this
                            // fragment, so both must be set before this runs or the node records 0
                            // for them.
                            FirebaseHelper.addRequestModel(requestId,FirebaseRequestModel(0,serviceStartTime,0,0,totalTimeInMiliSeconds,4))


                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.getMessage(), activity)
                        }

                    }
                }, Consumer { throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!! as Activity, getString(R.string.something_went_wrong)), activity)
                })

        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!! as Activity, getString(R.string.err_network_response)), activity)
        }
    }

}
