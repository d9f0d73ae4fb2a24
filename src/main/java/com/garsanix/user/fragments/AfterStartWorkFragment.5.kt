package com.garsanix.user.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.utils.GarsanixUtils
import kotlinx.android.synthetic.main.fragment_after_start_work.*

class AfterStartWorkFragment : Fragment() {

    internal lateinit var spProfileData: SPProfileData
    internal var requestId: Int = 0
    private var categoryId: Int = 0
    private var providerId: Int = 0
    private var companyName: String = ""
    private var companyId = 0
    private var callGetPaymentWS = false
    private var providerName = ""
    private var providerFirstName = ""
    private var categoryName = ""
    private var categoryNameInSp = ""
    private var phoneWithCountryCode = ""

    // Fills the screen from the provider profile; the category name comes from matching categoryId
    // against spcategories, so it stays empty when no entry matches.
    private fun setupUI(data: SPProfileData) {
        requestId = data.request_id
        companyId = data.company_id
        companyName = data.company_name
        // Stops at the first category whose id matches, so a duplicate id later in the list is
        // ignored.
        for (spData in data.spcategories) {
            if (spData.category_id == categoryId) {
                this.categoryName = spData.category_name
                break
            }
        }

        if (data.recurring_type == "recurring") {
            llr_recurring_service_start_date.visibility = View.VISIBLE
            llr_one_time_service_time.visibility = View.GONE
            if (data.starttime.isNotEmpty())
                txt_recurring_date.text = GarsanixUtils.getDateTimeFirebase(data.starttime.toLong(), "MMM dd, yyyy")
            else
                txt_recurring_date.text = GarsanixUtils.getDateFromTimestamp(data.datetime.toLong(), "MMM dd, yyyy")

        } else {
            llr_recurring_service_start_date.visibility = View.GONE
            llr_one_time_service_time.visibility = View.VISIBLE
        }

        if (data.company_name != "") {
            txt_company_name.visibility = View.VISIBLE
            txt_company_name.text = data.company_name
        } else
            txt_company_name.visibility = View.GONE
        // With no matching category the label is hidden, though it is still given text further
        // down.
        if (categoryName.isEmpty()) {
            tv_cat_name.visibility = View.GONE
        }
        phoneWithCountryCode =
            data.country_code.toString() + " " + data.phone.toString()
        if (!phoneWithCountryCode.contains(getString(R.string.plus))) {
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        }
        sdv_sp_profile.setImageURI(data.profile_image)
        txt_user_name.text = getString(R.string.fullname, data.first_name, data.last_name)
        providerName = getString(R.string.fullname, data.first_name, data.last_name)
        providerFirstName = data.first_name
        toolbar_title.text = getString(R.string.fullname, data.first_name, data.last_name)
        rating_bar_reviews.rating = data.average_rating.toFloat()
        // Above five reviews the count goes through roundUp5 and the "plus" wording; exactly one
        // takes the singular string, and zero through five otherwise take the plural.
        if (data.total_reviews > 5)
            txt_rating_reviews.text = getString(R.string.plus_reviews, GarsanixUtils.roundUp5(data.total_reviews).toString())
        else if (data.total_reviews == 1)
            txt_rating_reviews.text = getString(R.string.x_review, data.total_reviews.toString())
        else
            txt_rating_reviews.text = getString(R.string.x_reviews, data.total_reviews.toString())

        val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        val ratePerHour = data.rate.toString()
        tv_rate.text = getString(R.string.rate_per_hour, user.currency_symbol, ratePerHour)
        if (data.starttime.isNotEmpty()) {
            tv_start_date.text = GarsanixUtils.getDateTimeFirebase(data.starttime.toLong(), "MMM dd, yyyy")
            tv_start_time.text = GarsanixUtils.getDateTimeFirebase(data.starttime.toLong(), "hh:mm a")
        } else {
            tv_start_date.text = GarsanixUtils.getDateFromTimestamp(data.datetime.toLong(), "MMM dd, yyyy")
            tv_start_time.text = GarsanixUtils.getDateFromTimestamp(data.datetime.toLong(), "hh:mm a")
        }
        // For Spanish, a non-empty categoryNameInSp is preferred, falling back to the matched
        // category name.
        if (GarsanixApplication.selectedLang == "es") {
            if (categoryNameInSp != "") {
                tv_cat_name.text = categoryNameInSp
            } else {
                tv_cat_name.text = categoryName
            }
        } else {
            tv_cat_name.text = categoryName
        }
        tv_requested.text = data.first_name + " " + data.last_name + " " + GarsanixUtils.getString(activity!!, getString(R.string.requested_by))
        // Cost details start hidden and are shown only in the end-not-accepted state.
        llr_show_cost.visibility = View.GONE
        // Status is matched against localized string resources, so each status label must equal
        // the value the data carries; an unmatched status changes none of these views.
        when (data.status) {
            getString(R.string.started_not_accepted) -> {
                ll_service_started.visibility = View.GONE
                txt_req_accept.visibility = View.GONE
                ib_map.visibility = View.GONE
                doValueEventForTimer()
            }
            getString(R.string.in_progress) -> {
                ll_service_started.visibility = View.GONE
                txt_req_accept.visibility = View.GONE
                // The map button is shown only for the Movers category; for any other category it
                // keeps its current visibility.
                if (this.categoryName == getString(R.string.Movers))
                    ib_map.visibility = View.VISIBLE
                doValueEventForTimer()
            }
            getString(R.string.pause) -> {
                data.duration.toDouble()
                tv_duration.text = GarsanixUtils.getDuration(Math.round(data.duration.toDouble()), context!!)
                ll_service_started.visibility = View.GONE
                txt_req_accept.visibility = View.GONE
                if (this.categoryName == getString(R.string.Movers))
                    ib_map.visibility = View.VISIBLE
                doValueEventForTimer()
            }
            getString(R.string.end_not_accepted) -> {
                llr_show_cost.visibility = View.VISIBLE
                ll_service_started.visibility = View.GONE
                if (this.categoryName == getString(R.string.Movers))
                    ib_map.visibility = View.VISIBLE
                txt_req_accept.visibility = View.GONE
                tv_requested.text =
                    data.first_name + " " + data.last_name + " " + GarsanixUtils.getString(activity!!, getString(R.string.end_by))
                // This reads spProfileData rather than the data argument, so that field must be
                // initialised before this branch runs.
                if (spProfileData.recurring_type == "recurring")
                    callCostDetailsForRecurService()
                else
                    GetCostDetails()
                doValueEventForTimer()
            }
            getString(R.string.end_accepted) -> {
                // With payment still pending, the paid amount shows as zero until the payment
                // summary or the provider profile is loaded.
                if (data.payment_status == getString(R.string.pending)) {
                    tv_duration.text = GarsanixUtils.getDuration(Math.round(data.duration.toDouble()), context!!)
                    tv_paid_amount.text = getString(R.string.dollar_zero, user.currency_symbol)
                    if (spProfileData.recurring_type == "recurring") {
                        // Marks that a payment call is expected once the provider profile has been
                        // fetched for a recurring service.
                        callGetPaymentWS = true
                        doGetProviderProfile()
                    } else {
                        callGetPaymentSummary()
                    }
                } else if (data.review_submitted == getString(R.string.no))
                    openAfterPayment()
            }
        }
        // The availability code is 0, 1 or 2; any other value leaves the status icon unchanged.
        when (data.is_available.toInt()) {
            0 -> {
                iv_sp_status.setBackgroundResource(R.drawable.grey_circle)
            }
            1 -> {
                iv_sp_status.setBackgroundResource(R.drawable.online_user)
            }
            2 -> {
                iv_sp_status.setBackgroundResource(R.drawable.circle_red)
            }
        }
    }

    // Replaces this screen with AfterPaymentFragment, passing the category, provider and request
    // id, with the request id as a string.
    private fun openAfterPayment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())
        val afterPaymentFragment = AfterPaymentFragment()
        afterPaymentFragment.arguments = bundle
        // Pops this fragment's back stack entry first so that going back does not return here.
        if (activity?.supportFragmentManager != null)
            activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.frameContainer, afterPaymentFragment)
                ?.addToBackStack(null)
                ?.commit()
    }
}
