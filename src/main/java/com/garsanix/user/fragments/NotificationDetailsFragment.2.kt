package com.garsanix.user.fragments

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.LinearLayout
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
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalService
import java.util.concurrent.TimeUnit

class NotificationDetailsFragment : Fragment() {
    private var categoryId: Int = 0
    private var requestId: Int = 0
    private lateinit var userData: SignUpModelData
    private var providerId: Int = 0
    private var currentServerTimestamp: Long = 0L
    var serviceStatus = -1
    private var providerName = ""
    private var providerFirstName = ""
    private var categoryName = ""
    private var categoryNameInSp = ""
    private var phoneWithCountryCode = ""
    private lateinit var spProfileData: SPProfileData
    private var finalTip = 0f
    private var companyId = 0
    private var companyName = ""
    private lateinit var payPalConfig: PayPalConfiguration
    private var mLastClickTime: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registration happens each time the view is created.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_service_in_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar)
                .setBackgroundColor(ContextCompat
                        .getColor(requireActivity(), R.color.color_edf3d2))

        // The PayPal configuration is built here and handed to PayPalService through the intent
        // extra under the SDK's configuration key.
        payPalConfig = PayPalConfiguration()
                .environment("live")
                .clientId(AppConstants.PAYPAL_CLIENT_ID)

        val intent = Intent(context, PayPalService::class.java)
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", payPalConfig)
        requireContext().startService(intent)

        userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

        // Missing arguments read as 0 for each id, and these ids are forwarded to the screens
        // opened below.
        categoryId = requireArguments().getInt("cat_id")
        providerId = requireArguments().getInt("provider_id")
        requestId = requireArguments().getInt("request_id")
        initViews()

        val tickImage: Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        val tickHeightInDp = tickImage?.intrinsicHeight

        val ratingBar = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
        val params = ratingBar.layoutParams
        // Sizes the rating bar to the filled rating drawable's natural height so each star is not
        // stretched or cropped. The params object is changed in place and takes effect on the next
        // layout pass.
        params.height = tickHeightInDp!!

        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept)
                .setOnClickListener { }

        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setOnClickListener {
            val fragment = WorkHistoryFragment()
            val bundle = Bundle()
            bundle.putInt("request_id", requestId)
            fragment.arguments = bundle
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            // Uses add rather than replace, so this fragment stays underneath and reappears when
            // the back stack is popped.
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }

        // Added To Prevent Multiple Clicks
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).setOnClickListener {
            // Every tap resets mLastClickTime, even an ignored one, so repeated tapping keeps the
            // button blocked. For example, taps at 5000 ms and 5600 ms mean a tap at 6400 ms is
            // still ignored, because only 800 ms have passed since the last tap.
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                // Reads the lateinit spProfileData, so a tap before it has been assigned throws.
                // Recurring services load the provider profile and the recurring summary; every
                // other type uses the one-off payment summary.
                if (spProfileData.recurring_type == "recurring") {
                    doGetProviderProfileForNotification()
                    callGetPaySummForRecurService()
                } else {
                    callGetPaymentSummary()
                }
            }
            mLastClickTime = SystemClock.elapsedRealtime()
        }

        requireView().findViewById<AppCompatButton>(R.id.btn_end_recurring_service).setOnClickListener {
            // This is only for considered to end recurr servi
            callFinalEndRecurringService()
        }

        requireView().findViewById<AppCompatImageButton>(R.id.ib_map).setOnClickListener {
            val fragment = TrackMoverMapFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            fragment.arguments = bundle
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }

        val cmTimer = requireView().findViewById<Chronometer>(R.id.cm_timer)
        // The chronometer's own text gets a literal "00:" prefix. The separate hour, minute and
        // second fields are filled by the tick listener below.
        cmTimer.format = "00:%s" // Set the format
        requireView().findViewById<Chronometer>(R.id.cm_timer).onChronometerTickListener = Chronometer.OnChronometerTickListener { chronometer ->
            val elapsedMillis = SystemClock.elapsedRealtime() - chronometer.base
            val hours = String.format("%02d", TimeUnit.MILLISECONDS.toHours(elapsedMillis))
            // Minutes and seconds are the remainders after whole hours and whole minutes are
            // removed. For example, 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720
            // = 5 seconds, shown as 01, 02 and 05.
            val minutes = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedMillis)))
            val seconds = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)))
            requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_hours).text = hours
            requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_minutes).text = minutes
            requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_seconds).text = seconds
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone)
                .setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
                    startActivity(intent)
                }

        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener {
            val fragment = ReviewFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            // Company id is passed as a String, unlike the Int ids, so the receiver must read it
            // with getString.
            bundle.putString("company_id", companyId.toString())
            bundle.putString("company_name", companyName)
            fragment.arguments = bundle
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.add(R.id.frameContainer, fragment)?.commit()
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_chat)
                .setOnClickListener {
                    val fragment = ChatFragment()
                    val bundle = Bundle()
                    bundle.putInt("provider_id", providerId)
                    fragment.arguments = bundle
                    val transaction = activity?.supportFragmentManager?.beginTransaction()
                    transaction?.addToBackStack(null)
                    transaction?.add(R.id.frameContainer, fragment)?.commit()
                }

        requireView().findViewById<AppCompatTextView>(R.id.tv_accept)
                .setOnClickListener(AcceptClickListener(this))

        requireView().findViewById<AppCompatTextView>(R.id.tv_reject).setOnClickListener {
            // Only status -1 (before start) and 3 trigger a reject call. Any other status makes
            // this tap do nothing.
            if (serviceStatus == -1) {
                doRejectStartRequest()
            } else if (serviceStatus == 3) {
                doRejectEndRequest()
            }
        }
        // Runs after all listeners are attached, so the profile data loads into a fully wired
        // screen.
        doGetProviderProfileForNotification()
    }

}
