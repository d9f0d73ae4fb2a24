/*
 * Shows the details of one recurring service visit, fetched from the server by the request and
 * history ids passed in the fragment arguments. onViewCreated sets the translated labels, sizes
 * the rating bar and starts the load; the Rx subscriber in getWorkHistoryDetails stores the
 * provider and company fields and then calls initView to fill the screen and wire the chat, phone
 * and payment summary actions. The reviews click reads those stored fields, so it opens
 * ReviewFragment with default values until a response has arrived. The fragment listens on the
 * global event bus between onCreateView and onDestroyView and reapplies the labels when a language
 * refresh message is posted.
 */
package com.garsanix.user.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.facebook.drawee.view.SimpleDraweeView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.customDialogs.PaymentDetailsDialog
import com.garsanix.user.models.CompletedServiceDetailsData
import com.garsanix.user.models.CompletedServiceDetailsModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

class ViewDetailsFragment : Fragment() {

    /**
     * These five fields are only filled by a successful load and are only read by the reviews
     * click handler, so until then they keep 0 and "".
     */
    private var categoryId : Int = 0
    private var companyId : Int = 0
    private var providerId : Int = 0
    private var providerName : String = ""
    private var companyName : String = ""

    /**
     * Registering here is paired with the unregister in onDestroyView, so the fragment only
     * receives bus events while its view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_recurring_view_details_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Static labels are set before any data arrives, so the screen shows translated headings
        // while the request is in flight.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = GarsanixUtils.getString(requireActivity(), getString(R.string.service_detail))
        setViews()

        // requireArguments throws if the fragment was created without arguments; a missing key
        // gives 0 instead.
        val requestId = requireArguments().getInt("request_id",0)
        val historyId = requireArguments().getInt("send_history_id",0)

        val imgReference = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        // The rating bar height is forced to the filled-star drawable's intrinsic height; the !!
        // throws if that drawable cannot be loaded.
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).getLayoutParams().height = imgReference!!.getIntrinsicHeight();

        getWorkHistoryDetails(requestId,historyId)

        // The bundle is built when the row is tapped, not when the listener is set, so it picks up
        // whatever the last response stored in the fields.
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener {
            val fragment = ReviewFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id",categoryId)
            bundle.putInt("provider_id",providerId)
            bundle.putString("provider_name",providerName)
            bundle.putString("company_id",companyId.toString())
            bundle.putString("company_name",companyName)
            fragment.arguments = bundle
            // The new fragment is added on top of this one and put on the back stack, so Back
            // returns here; with no activity the transaction is null and the tap does nothing.
            val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }
    }

    /**
     * Also called from the bus subscriber, so every label it sets must be safe to set again after
     * a language change.
     */
    private fun setViews() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_detail).text = GarsanixUtils.getString(requireActivity(), getString(R.string.work_detail))
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_date).text = GarsanixUtils.getString(requireActivity(), getString(R.string.start_date))
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text = GarsanixUtils.getString(requireActivity(), getString(R.string.start_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time_for_recurring).text = GarsanixUtils.getString(requireActivity(), getString(R.string.start_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_end_time).text = GarsanixUtils.getString(requireActivity(), getString(R.string.end_time))
        requireView().findViewById<AppCompatTextView>(R.id.txt_duration).text = GarsanixUtils.getString(requireActivity(), getString(R.string.duration))
        requireView().findViewById<AppCompatTextView>(R.id.txt_paid_amt).text = GarsanixUtils.getString(requireActivity(), getString(R.string.paid_amount))

        val text = GarsanixUtils.getString(requireActivity(), getString(R.string.view_payment_summary))
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).movementMethod = LinkMovementMethod.getInstance()
        // The SPANNABLE buffer type makes the view keep a Spannable copy, which the cast on the
        // next line depends on; the underline span then covers the whole text because a string's
        // indexOf of itself is 0.
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).setText(text, TextView.BufferType.SPANNABLE);
        (requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).text as Spannable).setSpan(UnderlineSpan(), text.indexOf(text), (text.indexOf(text)) + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).text = GarsanixUtils.getString(requireActivity(), getString(R.string.send_service_req))
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).text = GarsanixUtils.getString(requireActivity(), getString(R.string.req_pending))
        requireView().findViewById<AppCompatTextView>(R.id.btn_touch).text = GarsanixUtils.getString(requireActivity(), getString(R.string.touch))
    }


    /**
     * Runs only after a non-null response, on the main thread, and replaces the click listeners on
     * the chat, phone and payment summary views each time it is called.
     */
    private fun initView(details: CompletedServiceDetailsData) {
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile).setImageURI(details.profile_image)

        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(R.string.fullname, details.first_name, details.last_name)
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating = details.average_rating.toFloat()
        // Counts above 5 go through roundUp5 and the plus_reviews string, exactly 1 uses the
        // singular string, and everything else, including 0 and 2 to 5, uses the plural one.
        if(details.total_reviews > 5) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.plus_reviews, GarsanixUtils.roundUp5(details.total_reviews.toDouble()).toString())
        }else if(details.total_reviews == 1) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_review,details.total_reviews.toString())
        }else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_reviews,details.total_reviews.toString())
        }

        requireView().findViewById<AppCompatTextView>(R.id.tv_category).text = details.category_name

        val pref = GarsanixApplication.pref
        // The currency symbol comes from the stored logged-in user, not from the response, and is
        // used for both the hourly rate and the paid amount.
        val loggedUser: SignUpModelData = GarsanixApplication.getLoggedInUser(pref)
        requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(R.string.rate_per_hour, loggedUser.currency_symbol,details.rate.toString())

        // The same starttime value is formatted three times, once as a date and twice as a clock
        // time for two different views.
        requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = GarsanixUtils.getDateTimeFirebase(details.starttime.toLong(),"MMM dd, yyyy")
        requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = GarsanixUtils.getDateTimeFirebase(details.starttime.toLong(),"hh:mm a")
        requireView().findViewById<AppCompatTextView>(R.id.tv_start_time_completed).text = GarsanixUtils.getDateTimeFirebase(details.starttime.toLong(),"hh:mm a")
        requireView().findViewById<AppCompatTextView>(R.id.tv_end_time_completed).text = GarsanixUtils.getDateTimeFirebase(details.endtime.toLong(),"hh:mm a")

        // The duration is rounded to the nearest whole number before formatting, e.g. 2.4 becomes
        // 2 and 2.5 becomes 3.
        requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = GarsanixUtils.getDuration(Math.round(details.duration.toDouble()), requireContext())

        requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text = getString(R.string.dollar_price, loggedUser.currency_symbol,details.paid_amount)

        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).setOnClickListener {

            // All payment figures come straight from the response; the dialog is opened in receipt
            // mode with the recurring type and the service description.
            PaymentDetailsDialog(requireActivity(),requireContext(),details.labour_amount,
                    details.other_amount,details.tip,details.promocode,
                    details.promocode_type,details.promocode_value.toFloat(),details.refund_status,
                    details.refund_percentage,details.refund_amount, isReceipt = true,recurringType = "recurring",showPaymentDescription=true, description =details.description, 0.0 ).showDialog()
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener(View.OnClickListener {
            val fragment = ChatFragment()
            val bundle = Bundle()
            // ChatFragment receives the provider's user id from the response, not the stored
            // providerId field, though both come from sp_user_id.
            bundle.putInt("provider_id", details.sp_user_id)
            fragment.arguments = bundle
            val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        })

        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
            // ACTION_DIAL only pre-fills the dialer, so no call permission is needed; the country
            // code and number are joined with a space, and fromParts encodes them as the
            // scheme-specific part.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", details.country_code + " " + details.phone, null))
            startActivity(intent)
        }

    }

    /**
     * Checks connectivity first; when offline it only shows a snackbar and no request or progress
     * dialog is started.
     */
    private fun getWorkHistoryDetails(requested_id: Int, history_id: Int) {
        if (Connectivity.isConnected(context)) {
            GarsanixUtils.showProgressDialog(requireContext(), true)

            // The request runs on the io scheduler and both callbacks run on the main thread, so
            // they may touch views directly.
            workHistoryDetails(requested_id, history_id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        GarsanixUtils.dismissProgressDialog()
                        // Skip the response once the fragment is no longer attached
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isAdded) {
                            return@subscribe
                        }
                        // A null result leaves the screen with its labels only, and the reviews
                        // click keeps its default values.
                        if (result != null) {
                            GarsanixUtils.dismissProgressDialog()
                            // The fields are stored before initView so the reviews click sees the
                            // same provider and company as the screen.
                            categoryId = result.data.category_id
                            providerId = result.data.sp_user_id
                            // providerName holds the first and last name
                            // joined by a space.
                            providerName = result.data.first_name + " " + result.data.last_name
                            companyId = result.data.company_id
                            companyName = result.data.company_name
                            initView(result.data)
                        }

                    },
                            { error ->
                                GarsanixUtils.dismissProgressDialog()
                                // Like the success path, the error path stops after dismissing the
                                // progress dialog when the fragment is detached, since
                                // requireActivity would throw then.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isAdded) {
                                    return@subscribe
                                }
                                Log.e("error", error.toString())
                                GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), requireActivity())
                            }
                    )
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(requireActivity(), getString(R.string.err_network_response)), requireActivity())
        }
    }

    /**
     * A new APIServices instance is built for each call, and the returned Observable does nothing
     * until it is subscribed above.
     */
    private fun workHistoryDetails(request_id: Int, history_id: Int): Observable<CompletedServiceDetailsModel> {
        return APIServices().apiInterface.getRecurringDetails(request_id, history_id)
    }

    /**
     * Called by the event bus only while registered; the incoming message is compared with the
     * refresh_language string in the current locale, and on a match only the static labels are
     * reset, not the loaded data.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            setViews()

        }
    }

    /**
     * Unregistering here ends delivery of bus messages once the view is gone, matching the
     * register call in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }
}
