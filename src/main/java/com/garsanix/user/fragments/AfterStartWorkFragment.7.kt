package com.garsanix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.firebase.database.ServerValue
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.PaypalModel
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Screen shown once work has started; sends the payment confirmation, either one-off or recurring,
 * and routes to the card-payment or profile screens.
 */
class AfterStartWorkFragment : Fragment() {
    internal var paymentMethod: Int = 0
    private var categoryId: Int = 0
    private var providerId: Int = 0
    private var categoryName: String = ""
    private var previousWorkAddress: String? = ""
    private var ratingString: String = ""
    internal var requestId: Int = 0
    internal var providerName: String? = ""
    private var reviewString: String = ""
    private var rechargeAmount: Float = 0f
    private lateinit var userData: SignUpModelData
    private var payments: StripeModel? = null
    private var serviceTaxRate: Double = 0.0
    private var boossterTipRate: Double = 0.0
    private var providerAmount: Double = 0.0
    private var serviceDescription: String = ""
    private var paypalPaymentModel: PaypalModel? = null
    private var serviceStartTime: Long = 0
    private var totalTimeInMiliSeconds: Long = 0
    internal lateinit var spProfileData: SPProfileData

    internal var currentServerTimestamp: Long = 0

    private fun callPaypalPaymentApiRecurring(tipFinal: Float) {
        val context = activity ?: return
        if (Connectivity.isConnected(context)) {
            GarsanixUtils.showProgressDialog(context,true)
            payPalPayoutsForRecurring(tipFinal)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (!isAdded) return@subscribe
                    result?.let {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            doGetProviderProfile()
                            // Written only after the server confirms with status 200, so the
                            // request node in Firebase never shows this state for a payout that
                            // failed. ServerValue.TIMESTAMP is filled in by the database server,
                            // not the device clock.
                            FirebaseHelper.addRequestModel(requestId,
                                FirebaseRequestModel(
                                    ServerValue.TIMESTAMP,serviceStartTime,
                                    ServerValue.TIMESTAMP,0,totalTimeInMiliSeconds,
                                    6))
                            // The recurring-service buttons only appear once the recurring payment
                            // has been accepted.
                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =  View.VISIBLE
                            alertSuccess(it.message, "recurring")
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, requireActivity())
                        }
                    }
                }, { error ->
                    GarsanixUtils.dismissProgressDialog()
                    // Only the exception text is logged; the user sees a generic message.
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), requireActivity())
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(context, getString(R.string.err_network_response)), context)
        }

    }

    private fun payPalPayoutsForRecurring(tipFinal: Float): Observable<CommonModel> {
        // userData is lateinit; reading it before it is assigned throws
        // UninitializedPropertyAccessException.
        val userModel = userData
        val apiServices = APIServices()
        // Without a PayPal response id, the same call is made with a null id instead of failing,
        // so the payout is still confirmed with the promo code, tip and history id.
        return if (paypalPaymentModel != null) {
            if (paypalPaymentModel!!.response!!.id != null) {
                apiServices.apiInterface.confirmPaypalPayoutsForRecurring(userModel.promocode_id,tipFinal, requestId,spProfileData.history_id,paypalPaymentModel!!.response!!.id!!)
            } else {
                apiServices.apiInterface.confirmPaypalPayoutsForRecurring(userModel.promocode_id,tipFinal, requestId,spProfileData.history_id,null)
            }
        } else {
            apiServices.apiInterface.confirmPaypalPayoutsForRecurring(userModel.promocode_id,tipFinal, requestId,spProfileData.history_id,null)
        }
    }
    /**
     * Pops the current back-stack entry first, so going back from the profile skips this screen.
     */
    private fun openProfileDetailsFragment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        val proFile = ProfileDetailsFragment()
        proFile.arguments=bundle
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer,proFile)?.addToBackStack(null)?.commit()
    }

    /**
     * Carries the request, timing and server-timestamp values forward so the card screen can
     * finish the payment without asking the server again.
     */
    private fun openAddCardAndPayFragment(total_amount: Float, tip: Float,recurringType : String,paymentDescription : String) {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("request_id", requestId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putFloat("total_amount",total_amount)
        bundle.putFloat("tip",tip)
        bundle.putLong("serviceStartTime",serviceStartTime)
        bundle.putLong("totalTimeInMls",totalTimeInMiliSeconds)
        bundle.putLong("currentServerTS",currentServerTimestamp)
        bundle.putString("recurring_type",recurringType)
        bundle.putString("send_payment_description",paymentDescription)
        val pay = AddCardAndPayFragment()
        pay.arguments=bundle
        // Uses add rather than replace, so this fragment stays underneath and is shown again when
        // the card screen is popped.
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer,pay)?.addToBackStack(null)?.commit()
    }

    /**
     * One-off payment path: on success it only shows the alert and does not write a Firebase
     * state, unlike the recurring paths.
     */
    private fun callConfirmPayment(total_amount: Float,tip: Float) {
        val context = activity ?: return
        if (Connectivity.isConnected(context)) {
            GarsanixUtils.showProgressDialog(context,true)
            confirmPayment(total_amount,tip)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (!isAdded) return@subscribe
                    result?.let {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            alertSuccess(it.message, "non_recurring")
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, requireActivity())
                        }
                    }
                }, { error ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), requireActivity())
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(context, getString(R.string.err_network_response)), context)
        }

    }

    /**
     * Unlike the recurring PayPal path, this reads the logged-in user from preferences rather than
     * userData; it throws if pref is null.
     */
    private fun confirmPayment(total_amount: Float,tip: Float): Observable<CommonModel> {
        val userModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref!!)
        return APIServices().apiInterface.confirmPayment(
            userModel.promocode_id , total_amount,tip, requestId)
    }

    /**
     * Same success steps as callPaypalPaymentApiRecurring: refresh the provider profile, write
     * state 6 to Firebase and reveal the recurring buttons.
     */
    private fun callConfirmPaymentForRecurring(tipFinal: Float) {
        val context = activity ?: return
        if (Connectivity.isConnected(context)) {
            GarsanixUtils.showProgressDialog(context,true)
            confirmRecurringPayment(tipFinal)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (!isAdded) return@subscribe
                    result?.let {
                        if (it.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            doGetProviderProfile()
                            FirebaseHelper.addRequestModel(requestId,
                                FirebaseRequestModel(
                                    ServerValue.TIMESTAMP,serviceStartTime,
                                    ServerValue.TIMESTAMP,0,totalTimeInMiliSeconds,
                                    6))
                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =  View.VISIBLE
                            alertSuccess(it.message, "recurring")
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(it.message, requireActivity())
                        }
                    }
                }, { error ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), requireActivity())
                })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(context, getString(R.string.err_network_response)), context)
        }

    }

    private fun confirmRecurringPayment(tipFinal: Float): Observable<CommonModel> {
        val userModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref!!)
        // The endpoint takes the promo code id and the tip as strings here, e.g. a tip of 5.0f is
        // sent as "5.0". spProfileData must already be initialised.
        return APIServices().apiInterface.confirmPaymentForRecurring(
            userModel.promocode_id.toString() , "$tipFinal", requestId,spProfileData.history_id
        )
    }


}
