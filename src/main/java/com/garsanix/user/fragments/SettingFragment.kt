/*
 * Shows the settings screen and keeps it in step with the logged-in user's stored settings. It
 * fills switches, language buttons and entry visibility from the stored user, then attaches
 * listeners so that each switch change sends one key and value to updateUserSetting and, on status
 * 200, writes the value back into the stored user. Other entries add fragments into
 * frameContainer. Payment methods open only after fingerprint, OTP activity (answered in
 * onActivityResult) or VerificationDialog verification, chosen by social_signup and fingerprint
 * availability. The fragment listens on GlobalBus from onCreateView until onDestroyView so a
 * refresh_language message can re-run initViews.
 */
package com.garsanix.user.fragments

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.OTPEmailTextVerificationActivity
import com.garsanix.user.customDialogs.OTPSelectorDialog
import com.garsanix.user.customDialogs.VerificationDialog
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.FingerprintDialog
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_setting.view.*
import org.greenrobot.eventbus.Subscribe

class SettingFragment : Fragment() {

    /**
     * Assigned in onViewCreated and only used when a switch change succeeds, which needs the view,
     * so it is set by then. Users are read from GarsanixApplication.pref but written back through
     * this "pref_user" store.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * The same "yes"/"no" values are sent to the server and compared with the stored auto-start
     * and auto-end settings.
     */
    private val consYes = "yes"
    /**
     * Request code for the OTP verification activity; onActivityResult opens payment methods only
     * when it comes back with this code.
     */
    private var successOTPVerification = 130
    private val consNo = "no"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registration here is paired with the unregister in onDestroyView, so the subscription
        // lasts exactly as long as the view.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        view.toolbar_title.text = GarsanixUtils.getString(requireActivity(), getString(R.string.settings))
        // initViews reaches the layout through getView(), which already returns the inflated view
        // at this point.
        initViews()

        sharedPreferences = requireActivity().getSharedPreferences("pref_user", Activity.MODE_PRIVATE)
        val loggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        // The payment method entry is hidden for users located in Mexico
        if (loggedInUser.useraddress.country == "Mexico" || loggedInUser.useraddress.country == "México") {
            view.txt_payment_method.visibility = View.GONE
            view.view_below_payment.visibility = View.GONE
        } else {
            view.txt_payment_method.visibility = View.VISIBLE
            view.view_below_payment.visibility = View.VISIBLE
        }

        val auto_start_task = loggedInUser.usersetting.auto_start_task
        // A stored value that is neither "yes" nor "no" leaves the switch at its layout default.
        // These checks run before the listeners below are attached, so setting the initial state
        // sends no request.
        if (auto_start_task == consYes) {
            view.switch_auto_start.isChecked = true
        } else if (auto_start_task == consNo) {
            view.switch_auto_start.isChecked = false
        }

        // Unlike the auto switches, this compares against the R.string.yes resource, and every
        // other value, including "no", unchecks the switch.
        val fingerprintEnabled =
            loggedInUser.usersetting.fingerprint_facial_setting == getString(R.string.yes)
        if (fingerprintEnabled) {
            view.switch_fingerprint.isChecked = true
        } else if (!fingerprintEnabled) {
            view.switch_fingerprint.isChecked = false
        }

        val auto_end_task = loggedInUser.usersetting.auto_end_task
        if (auto_end_task == consYes) {
            view.switch_auto_end.isChecked = true
        } else if (auto_end_task == consNo) {
            view.switch_auto_end.isChecked = false
        }

        view.txt_payment_method.setOnClickListener {
            // Payment methods are not opened directly; checkForPasswords decides which
            // verification comes first.
            checkForPasswords()
        }

        view.txt_change_pass.setOnClickListener {
            // Only change password is put on the back stack under its class name. The other
            // entries also go on the back stack, but with a null name.
            switchFragment(ChangePasswordFragment(), getString(R.string.change_pass), true)
        }

        view.ll_about_garsanix.setOnClickListener {
            switchFragment(AboutUsFragment(), getString(R.string.aboutus), false)
        }

        view.txt_contact_us.setOnClickListener {
            switchFragment(ThreadListFragment(), getString(R.string.contact_us), false)
        }

        view.txt_faq.setOnClickListener {
            // FAQ, privacy and terms reuse AboutUsFragment and differ only in the title placed
            // under "staticPageTitleKey" by switchFragment.
            switchFragment(AboutUsFragment(), getString(R.string.faqs), false)
        }

        view.txt_privacy_policy.setOnClickListener {
            switchFragment(AboutUsFragment(), getString(R.string.privacy), false)
        }

        view.txt_terms_conditions.setOnClickListener {
            switchFragment(AboutUsFragment(), getString(R.string.terms_customer), false)
        }

        // Any language other than "es", including an unset one, shows English as selected. This
        // runs before the group listener exists, so the initial check posts no event.
        if (GarsanixApplication.selectedLang == "es") {
            view.rb_spanish.isChecked = true
        } else {
            view.rb_english.isChecked = true
        }

        // Saves the choice under "locale_lang" and posts refresh_language. Because this fragment
        // is registered on the bus, its own message() handler also receives the event and re-runs
        // initViews.
        view.rg_language.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_spanish -> {
                    GarsanixApplication.pref.edit().putString("locale_lang", "es").apply()
                    GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_language)))
                }
                R.id.rb_english -> {
                    GarsanixApplication.pref.edit().putString("locale_lang", "en").apply()
                    GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_language)))
                }
            }
        }

        // Each change sends a request straight away with its own progress dialog. Toggling back
        // and forth sends one request per change.
        view.switch_auto_start.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                updateAutoStartEndServiceWS("auto_start_task", consYes)
            } else {
                updateAutoStartEndServiceWS("auto_start_task", consNo)
            }
        }

        view.switch_auto_end.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                updateAutoStartEndServiceWS("auto_end_task", consYes)
            } else {
                updateAutoStartEndServiceWS("auto_end_task", consNo)
            }
        }
        val fingerprintManagerCompat = FingerprintManagerCompat.from(requireContext())
        // The switch is shown only when hardware is present and at least one fingerprint is
        // enrolled. When it is hidden, the stored value has already been loaded into it.
        if (fingerprintManagerCompat.isHardwareDetected && fingerprintManagerCompat.hasEnrolledFingerprints()) {
            view.switch_fingerprint.visibility = View.VISIBLE
            view.view_fingerprint.visibility = View.VISIBLE
        } else {
            view.switch_fingerprint.visibility = View.GONE
            view.view_fingerprint.visibility = View.GONE
        }

        view.switch_fingerprint.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                updateAutoStartEndServiceWS("fingerprint_facial_setting", consYes)
            } else {

                updateAutoStartEndServiceWS("fingerprint_facial_setting", consNo)
            }
        }


    }

    /**
     * Sets every label through GarsanixUtils.getString. The two language buttons are the
     * exception: in Spanish they get fixed Spanish text instead of resources. Every access goes
     * through view?, so nothing happens when there is no view.
     */
    private fun initViews() {

        view?.toolbar_title?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.settings))

        if (GarsanixApplication.selectedLang == "es") {
            view?.rb_english?.text = "Inglés"
            view?.rb_spanish?.text = "español"
        } else {
            view?.rb_english?.text = getString(R.string.english)
            view?.rb_spanish?.text = getString(R.string.spanish)
        }

        view?.txt_payment_method?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.payment_method))
        view?.txt_change_pass?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.change_pass))
        view?.switch_auto_start?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.auto_confirm_start_service))
        view?.switch_auto_end?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.auto_confirm_end_service))
        view?.switch_fingerprint?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.Fingerprint_auth))
        view?.txt_about?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.about_garsanix))
        view?.txt_contact_us?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.contact_us))
        view?.txt_faq?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.faq))
        view?.txt_privacy_policy?.text = GarsanixUtils.getString(requireActivity(), getString(R.string.privacy_policy_setting))
        view?.txt_terms_conditions?.text = GarsanixUtils.getString(
                requireActivity(), getString(R.string.terms_condition)
        )

        try {
            // Reads this app's own package info. If the lookup throws NameNotFoundException, the
            // version label keeps its layout text.
            val pInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
            val version = pInfo.versionName
            val txtVersion = GarsanixUtils.getString(requireActivity(), getString(R.string.version)) + " " + version
            view?.txt_version?.text = txtVersion
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * For social_signup == 1, the user picks a verification method from OTPSelectorDialog; the
     * fingerprint option flag is true only when hardware, enrolment and the stored setting all
     * allow it. Other users get the fingerprint dialog directly under the same three conditions,
     * or VerificationDialog otherwise.
     */
    private fun checkForPasswords() {
        if (GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).social_signup == 1) {
            val loggedInUser: SignUpModelData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

            val fingerprintManagerCompat = FingerprintManagerCompat.from(requireContext())
            val selectorDialog: OTPSelectorDialog = if (fingerprintManagerCompat.isHardwareDetected && fingerprintManagerCompat.hasEnrolledFingerprints()
                    && loggedInUser.usersetting.fingerprint_facial_setting == getString(R.string.yes)
            ) {
                OTPSelectorDialog(
                        requireActivity(), requireContext(),
                        getString(R.string.please_select_a_process_to_verify), true
                )
            } else {
                OTPSelectorDialog(
                        requireActivity(), requireContext(),
                        getString(R.string.send_ver_code_to), false
                )
            }
            selectorDialog.showDialog()
            // Choices are matched by display text. Anything other than the Fingerprint or
            // Text_Message strings falls through to email OTP.
            selectorDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
                override fun onItemClick(processName: String) {
                    if (processName == getString(R.string.Fingerprint)) {
                        showFingerprintAuth()
                    } else if (processName == getString(R.string.Text_Message)) {
                        val intent = Intent(context, OTPEmailTextVerificationActivity::class.java)
                        intent.putExtra("activity", "new_signup_activity")
                        intent.putExtra("otp_type", "phone")
                        // Both OTP paths use the same request code. The outcome comes back to
                        // onActivityResult rather than to this listener.
                        startActivityForResult(intent, successOTPVerification)
                    } else {
                        val intent = Intent(context, OTPEmailTextVerificationActivity::class.java)
                        intent.putExtra("activity", "new_signup_activity")
                        intent.putExtra("otp_type", "email")
                        startActivityForResult(intent, successOTPVerification)
                    }
                }

            })
        } else {
            val loggedInUser: SignUpModelData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
            val fingerprintManagerCompat = FingerprintManagerCompat.from(requireContext())
            if (fingerprintManagerCompat.isHardwareDetected && fingerprintManagerCompat.hasEnrolledFingerprints()
                    && loggedInUser.usersetting.fingerprint_facial_setting == getString(R.string.yes)
            ) {
                // A successful scan opens payment methods. Cancelling falls back to
                // VerificationDialog with the same target fragment, and an error does nothing, so
                // the dialog's own handling is all the user sees.
                val fingerprintDialog = FingerprintDialog.newInstance(
                    getString(R.string.unlock_garsanix),
                    getString(R.string.confirm_your_fingerprint) ,
                    object : FingerprintDialog.OnDialogClickListener {
                        override fun onAuthenticated() {
                            switchFragment(PaymentMethodFragment(), getString(R.string.payment_method), false)
                        }

                        override fun onError() {
                        }

                        override fun onCancel() {
                            VerificationDialog(
                                requireActivity(),
                                requireActivity(), PaymentMethodFragment(),
                                SettingFragment()
                            ).showDialog()
                        }


                    }
                )
                fingerprintDialog.show(requireActivity().supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
            } else {
                VerificationDialog(
                    requireActivity(),
                    requireActivity(), PaymentMethodFragment(), SettingFragment()
                ).showDialog()
            }
        }
    }

    /**
     * Does nothing but show a snackbar when offline. Otherwise the request runs on the io
     * scheduler with results on the main thread. On status 200 the user is re-read from pref, the
     * one field named by keyAction is set and the user is saved again. Any key other than the two
     * auto keys lands in the fingerprint branch.
     */
    private fun updateAutoStartEndServiceWS(keyAction: String, statusYesOrNo: String) {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(requireActivity(), true)
            getServiceWS(keyAction, statusYesOrNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.message, activity)
                            when (keyAction) {
                                "auto_start_task" -> {
                                    val user: SignUpModelData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
                                    user.usersetting.auto_start_task = statusYesOrNo
                                    GarsanixApplication.loginUser(user, sharedPreferences, true)
                                }
                                "auto_end_task" -> {
                                    val user: SignUpModelData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
                                    user.usersetting.auto_end_task = statusYesOrNo
                                    GarsanixApplication.loginUser(user, sharedPreferences, true)
                                }
                                else -> {
                                    val user: SignUpModelData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
                                    user.usersetting.fingerprint_facial_setting = statusYesOrNo
                                    GarsanixApplication.loginUser(user, sharedPreferences, true)
                                }
                            }
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }, { throwable: Throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    // getString needs an attached fragment, so the error path stops here after
                    // dismissing the dialog when the fragment has been removed.
                    if (!isAdded) return@subscribe
                    Log.e("error", throwable.toString())
                    GarsanixUtils.showSnackBar(
                            getString(R.string.something_went_wrong), activity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * The body is a one-entry map built from the arguments, for example {"auto_end_task": "yes"}
     * when the auto-end switch is turned on.
     */
    private fun getServiceWS(keyAction: String, statusYesOrNo: String): Observable<CommonModel> {
        return APIServices().getApiInterface().updateUserSetting(
                hashMapOf(keyAction to statusYesOrNo)
        )
    }

    /**
     * Every target receives the title and an empty "task_for" in its arguments. The new fragment
     * is added on top of this one in frameContainer rather than replacing it, with a fade
     * transition.
     */
    private fun switchFragment(fragment: Fragment, title: String, addToBackStack: Boolean) {
        val bundle = Bundle()
        bundle.putString("staticPageTitleKey", title)
        bundle.putString("task_for", "")
        fragment.arguments = bundle

        requireActivity().supportFragmentManager
                .beginTransaction().add(R.id.frameContainer, fragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .apply {
                    // Both branches call addToBackStack. They differ only in the entry name: the
                    // class name, for example ChangePasswordFragment's, or null.
                    if (addToBackStack) addToBackStack(fragment.javaClass.name) else addToBackStack(null)
                }
                .commit()
    }

    /**
     * Used only from the selector dialog. Here cancel and error do nothing, unlike the direct
     * fingerprint path in checkForPasswords, which falls back to VerificationDialog on cancel.
     */
    private fun showFingerprintAuth() {
        val fingerprintDialog = FingerprintDialog.newInstance(
            getString(R.string.unlock_garsanix),
            getString(R.string.confirm_your_fingerprint), object : FingerprintDialog.OnDialogClickListener {
                override fun onAuthenticated() {
                    switchFragment(PaymentMethodFragment(), getString(R.string.payment_method), false)
                }

                override fun onCancel() {
                }

                override fun onError() {
                }
            }
        )
        fingerprintDialog.show(requireActivity().supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed OTP activity returns another result code and leaves the user on
        // settings.
        if (requestCode == successOTPVerification && resultCode == Activity.RESULT_OK) {
            switchFragment(PaymentMethodFragment(), getString(R.string.payment_method), false)
        }
    }

    /**
     * Reacts only to the refresh_language text, whether it was posted by this fragment's language
     * buttons or by another sender on GlobalBus.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops bus delivery once the view is gone, so message() never runs initViews without a
        // view.
        GlobalBus.getBus().unregister(this)
    }

}
