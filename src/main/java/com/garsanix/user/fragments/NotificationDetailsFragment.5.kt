package com.garsanix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.garsanix.user.R
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.utils.GarsanixUtils

class NotificationDetailsFragment : Fragment() {

    private var categoryId =0
    private var providerId =0
    private var companyId =0
    private lateinit var spProfileData: SPProfileData
    private lateinit var userData: SignUpModelData
    private var providerName = ""
    private var providerFirstName = ""
    private var categoryName = ""
    private var categoryNameInSp = ""
    internal var requestId = 0
    private var phoneWithCountryCode = ""
    private var companyName = ""


    /**
     * Fills the request, company and category fields from the profile and drives every view on
     * this screen. It must run after the view exists, because each lookup goes through
     * requireView().
     */
    private fun setupUI(spProfileData: SPProfileData) {
        requestId = spProfileData.request_id
        companyId = spProfileData.company_id
        companyName = spProfileData.company_name
        // Takes the first provider category whose id equals categoryId. If none matches,
        // categoryName stays empty and the fallback below applies.
        for (model in spProfileData.spcategories) {
            if (model.category_id == categoryId) {
                categoryName = model.category_name
                categoryNameInSp = model.category_name_sp
                break
            }
        }
        if (spProfileData.recurring_type == "recurring") {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_start_date).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_one_time_service_time).visibility = View.GONE

            // starttime is preferred over datetime. Both are parsed with toLong(), so a non-empty
            // value that is not numeric throws NumberFormatException.
            if(spProfileData.starttime.isNotEmpty()){
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_date).text = GarsanixUtils.getDateTimeFirebase(spProfileData.starttime.toLong(), "MMM dd, yyyy")
            } else{
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_date).text = GarsanixUtils.getDateFromTimestamp(spProfileData.datetime.toLong(), "MMM dd, yyyy")
            }

        } else {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_start_date).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llr_one_time_service_time).visibility = View.VISIBLE
        }

        if(spProfileData.company_name != ""){
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text = spProfileData.company_name
        } else{
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.GONE
        }


        // Fall back to the request's own category when none of the provider's categories matched
        if(categoryName.isEmpty()){
            categoryName = spProfileData.category_name
            categoryNameInSp = spProfileData.category_name_sp
            requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = spProfileData.category_name
        }

        phoneWithCountryCode = spProfileData.country_code + " " + spProfileData.phone

        // The plus sign is added only when it appears nowhere in the string. For example, country
        // code "1" and phone "5550100" become "+1 5550100".
        if (!(phoneWithCountryCode.contains(getString(R.string.plus)))) {
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        }

        val sdvSPProfilePic = requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile)
        sdvSPProfilePic.setImageURI(spProfileData.profile_image)

        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(
            R.string.fullname, spProfileData.first_name, spProfileData.last_name
        )
        providerName = getString(R.string.fullname, spProfileData.first_name, spProfileData.last_name)
        providerFirstName = spProfileData.first_name

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(
            R.string.fullname, spProfileData.first_name, spProfileData.last_name
        )
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating =
            spProfileData.average_rating.toFloat()
        // Above 5 reviews shows the rounded count with the plus-reviews text. Exactly 1 uses the
        // singular text. Zero and 2 to 5 use the plural text.
        if (spProfileData.total_reviews > 5) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(R.string.plus_reviews, GarsanixUtils.roundUp5(spProfileData.total_reviews).toString())

        } else if (spProfileData.total_reviews == 1){
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(R.string.x_review, spProfileData.total_reviews.toString())
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(
                    R.string.x_reviews,
                    spProfileData.total_reviews.toString()
                )
        }
        // userData is lateinit, so reading currency_symbol before it is assigned throws
        // UninitializedPropertyAccessException.
        requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(R.string.rate_per_hour, userData.currency_symbol, spProfileData.rate.toString())

        // This uses the same starttime-then-datetime choice as the recurring date above, here for
        // both the date and the time.
        if(spProfileData.starttime.isNotEmpty()){
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = GarsanixUtils.getDateTimeFirebase(spProfileData.starttime.toLong(), "MMM dd, yyyy")
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = GarsanixUtils.getDateTimeFirebase(spProfileData.starttime.toLong(), "hh:mm a")

        } else{
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = GarsanixUtils.getDateFromTimestamp(spProfileData.datetime.toLong(), "MMM dd, yyyy")
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = GarsanixUtils.getDateFromTimestamp(spProfileData.datetime.toLong(), "hh:mm a")
        }
        // This runs after the fallback, so it shows either the matched provider category or the
        // request's own category.
        requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = categoryName
        Log.d("categoryName", categoryName)
        Log.d("tv_cat_name", requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text.toString())
        // This is the default caption. The end_not_accepted branch overwrites it with the end_by
        // wording.
        requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = spProfileData.first_name + " " + spProfileData.last_name + " " + GarsanixUtils.getString(
            requireActivity(), getString(R.string.requested_by)
        )
            // Statuses are compared to string resources from getString, so they match only when
            // the server value equals the resource text in the current locale. A status that
            // matches no branch leaves the views as they are.
            if (spProfileData.status == getString(R.string.started_not_accepted)) {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.GONE

                    doValueEventForTimer()
            } else if (spProfileData.status == getString(R.string.in_progress)) {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                // The map button is shown only when the resolved category name equals the Movers
                // string resource.
                if(categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                }
                    doValueEventForTimer()
            } else if (spProfileData.status == getString(R.string.pause)) {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                if(categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                }
                    doValueEventForTimer()
            } else if (spProfileData.status == getString(R.string.end_not_accepted)) {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = spProfileData.first_name + " " + spProfileData.last_name + " " + GarsanixUtils.getString(
                    requireActivity(),
                    getString(R.string.end_by)
                )
                if(categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                }
                    doValueEventForTimer()
            } else if(spProfileData.status == getString(R.string.end_accepted)){
                // With end_accepted, a pending payment shows the pay-now controls. Otherwise an
                // unsubmitted review goes to AfterPaymentFragment, and anything else goes to
                // CompletedServiceDetailFragment.
                if(spProfileData.payment_status == getString(R.string.pending)) {
                    requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE

                    // Duration is rounded to the nearest whole value before formatting. For
                    // example, "12.6" becomes 13 and "12.4" becomes 12.
                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = GarsanixUtils.getDuration(Math.round(spProfileData.duration.toDouble()), requireContext())
                    // The paid amount shows the zero-amount text in the user's currency while
                    // payment is pending.
                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text = getString(R.string.dollar_zero, userData.currency_symbol)

                    // Checks the stored profile, not the one passed in
                    if(this.spProfileData.recurring_type == "recurring") {
                        doGetProviderProfileForNotification()
                        callGetPaySummForRecurService()
                    } else{
                        callGetPaymentSummary()
                    }
                } else if(spProfileData.review_submitted == getString(R.string.no)){
                    openAfterPayment()
                } else{
                    openCompletedServiceDetails()                }
            }
        }
    /**
     * The receiving fragment reads request_id as an Int, and cat_name here carries providerName.
     * The recurring_type value reads the lateinit spProfileData, which must already be assigned.
     */
    private fun openCompletedServiceDetails() {
        val completedService = Bundle()
        completedService.putInt("cat_id", categoryId)
        completedService.putInt("provider_id", providerId)
        completedService.putString("cat_name",providerName)
        completedService.putInt("request_id", requestId)
        completedService.putString("recurring_type", spProfileData.recurring_type)

        val afterPaymentFragment = CompletedServiceDetailFragment()
        afterPaymentFragment.arguments = completedService

        // The top back-stack entry is popped first and the new fragment is added on top. Back then
        // skips the popped entry instead of returning to it.
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
            ?.let { fragTransaction ->
                fragTransaction.add(R.id.frameContainer, afterPaymentFragment)
                    ?.commit()
            }
    }

    /**
     * Unlike the completed-service bundle, request_id is passed as a String and cat_name carries
     * the category name. AfterPaymentFragment must read these with matching types.
     */
    private fun openAfterPayment() {
        val afterPayment = Bundle()
        afterPayment.putInt("cat_id", categoryId)
        afterPayment.putInt("provider_id", providerId)
        afterPayment.putString("cat_name",categoryName)
        afterPayment.putString("request_id", requestId.toString())
        val afterPaymentFragment = AfterPaymentFragment()
        afterPaymentFragment.arguments = afterPayment
        // popBackStack is asynchronous, so the pop is carried out with the pending transactions
        // rather than before this line returns.
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()
            ?.let { fragTransaction ->
                fragTransaction.add(R.id.frameContainer, afterPaymentFragment)
                    ?.addToBackStack(null)
                    ?.commit()
            }
    }


}
