package com.garsanix.user.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.SPProfileData
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.utils.AppConstants
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalService
import java.util.concurrent.TimeUnit

class AfterStartWorkFragment : Fragment() {

    private lateinit var payPalConfig: PayPalConfiguration

    private lateinit var userData: SignUpModelData

    private var callGetPaymentWS: Boolean = false
    private var categoryId: Int = 0
    private var companyId: Int = 0
    private var providerId: Int = 0
    var requestId: Int = 0
    var currentServerTimestamp: Long = 0L
    private var categoryNameInSp:String = ""

    lateinit var spProfileData: SPProfileData

    private var mLastClickTime: Long = 0L

    private var finalTip: Float = 0.00f

    private var providerFirstName: String = ""
    private var providerName: String = ""
    var serviceStatus = -1
    private var categoryName = ""
    private var phoneWithCountryCode: String = ""
    private var companyName: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The fragment is registered on the bus each time its view is created, so every
        // registration needs a matching unregister.
        GlobalBus.getBus().register(this)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_service_in_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        GarsanixUtils.hideKeyboard(context!!, requireView().findViewById<RelativeLayout>(R.id.main_content))
        requireView().findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.color_edf3d2))

        // Payments run against the "live" environment using the client id in AppConstants.
        payPalConfig = PayPalConfiguration()
                .environment("live")
                .clientId(AppConstants.PAYPAL_CLIENT_ID)

        // The PayPal service is started with the configuration built above, so that configuration
        // must be assigned before this intent is created.
        val intent = Intent(context, PayPalService::class.java)
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
        context!!.startService(intent)

        // Views are initialised before the arguments are read. Anything initViews needs from the
        // arguments will still hold its default value.
        initViews()

        userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        categoryId = arguments!!.getInt("cat_id")
        if (arguments!!.getString("cat_name") != null)
            categoryName = arguments!!.getString("cat_name")!!

        // Falls back to "cat_name" when no "cat_name_sp" argument was passed. If neither is
        // present, the !! throws.
        if (arguments!!.getString("cat_name_sp") != null)
            categoryNameInSp = arguments!!.getString("cat_name_sp")!!
        else
            categoryNameInSp = arguments!!.getString("cat_name")!!

        providerId = arguments!!.getInt("provider_id")

        // Size the rating bar to the height of the filled star drawable
        val d = ContextCompat.getDrawable(context!!, R.drawable.rating_profile_filled)
        val h = d?.intrinsicHeight
        val rb_rating = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
        val params = rb_rating.layoutParams
        // The rating bar's height is set to the filled star drawable's intrinsic height. This
        // throws if the drawable cannot be loaded.
        params.height = h!!


        // The "00:" prefix only affects the chronometer's own text. The hour, minute and second
        // views are filled by the tick listener below.
        requireView().findViewById<Chronometer>(R.id.cm_timer).format = "00:%s"
        requireView().findViewById<Chronometer>(R.id.cm_timer)
                .setOnChronometerTickListener { chronometer ->
                    val elapsedMillis = SystemClock.elapsedRealtime() - chronometer.base
                    // elapsedMillis is measured from the chronometer base, so hours, minutes and
                    // seconds are split out here rather than taken from the chronometer's own
                    // text. For example, 3,725,000 ms gives "01", "02" and "05".
                    val hours = String.format("%02d", TimeUnit.MILLISECONDS.toHours(elapsedMillis))
                    // Subtracting the whole hours leaves only the minutes past the hour, so 62
                    // total minutes shows as "02" next to "01" hours.
                    val minutes = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis)))
                    // Subtracting the whole minutes leaves 0 to 59 seconds. Without it the field
                    // would show the running total of seconds.
                    val seconds = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)))

                    requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_hours).text = hours
                    requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_minutes).text = minutes
                    requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_seconds).text = seconds
                }


        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setOnClickListener {
            val workHistoryFragment = WorkHistoryFragment()
            val bundle = Bundle()
            bundle.putInt("request_id", requestId)
            workHistoryFragment.arguments = bundle
            // Each destination fragment is added on top of this one and pushed onto the back
            // stack, so Back returns here with this fragment's state kept.
            activity?.supportFragmentManager?.beginTransaction()?.let {
                it.addToBackStack(null)
                it.add(R.id.frameContainer, workHistoryFragment).commit()
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).setOnClickListener{
            // Taps less than 1000 ms after the previous one are ignored so payment is not
            // requested twice. mLastClickTime is updated on every tap, even an ignored one, so
            // repeated fast tapping keeps pushing the window back.
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000){
                // spProfileData must already be set before this runs. For recurring requests the
                // profile is fetched again with callGetPaymentWS set, instead of going straight to
                // the payment summary.
                if(spProfileData.recurring_type == "recurring"){
                    callGetPaymentWS = true
                    doGetProviderProfile()


                }else{
                    callGetPaymentSummary()
                }
            }
            mLastClickTime = SystemClock.elapsedRealtime()
        }

        requireView().findViewById<AppCompatImageButton>(R.id.ib_map).setOnClickListener {
            val trackMoverFrag = TrackMoverMapFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            trackMoverFrag.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.let {
                it.addToBackStack(null)
                it.add(R.id.frameContainer, trackMoverFrag).commit()
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
            startActivity(intent)

        }

        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener {
            val reviewFrag = ReviewFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            // The company id is passed as a String, unlike the Int ids, so ReviewFragment must
            // read it with getString.
            bundle.putString("company_id",companyId.toString())
            bundle.putString("company_name",companyName)
            reviewFrag.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.let {
                it.addToBackStack(null)
                it.add(R.id.frameContainer, reviewFrag).commit()
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener {
            val chatFragment = ChatFragment()
            val bundle = Bundle()
            bundle.putInt("provider_id", providerId)
            chatFragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()?.let {
                it.addToBackStack(null)
                it.add(R.id.frameContainer, chatFragment).commit()
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.tv_accept).setOnClickListener(AcceptClickListener(this@AfterStartWorkFragment))

        requireView().findViewById<AppCompatTextView>(R.id.tv_reject).setOnClickListener {
            // The reject action depends on serviceStatus. -1 rejects the start request and 3
            // rejects the end request. Any other value does nothing.
            if (serviceStatus == -1) {
                doRejectStartRequest()
            } else if (serviceStatus == 3) {
                doRejectEndRequest()
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.btn_end_recurring_service).setOnClickListener{
            callFinalEndRecurringService()
        }

        // The provider profile is first requested at the end of onViewCreated, after every
        // listener is attached. This call does not set callGetPaymentWS.
        doGetProviderProfile()
    }

}
