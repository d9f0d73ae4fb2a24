/*
 * Collects a new password twice, checks it locally, then has the user pick text message or email
 * for a one-time code before the change goes ahead. A button click hides the keyboard and runs
 * checkValidation. Only if that passes does OTPSelectorDialog appear. The chosen channel starts
 * OTPEmailTextVerificationActivity with the new password, and a successful result pops this screen
 * off the back stack. The fragment is on GlobalBus from view creation to view destruction, so a
 * language-refresh event can relabel the views.
 */
package com.garsanix.user.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.garsanix.user.R
import com.garsanix.user.activities.OTPEmailTextVerificationActivity
import com.garsanix.user.base.AsteriskPasswordTransformationMethod
import com.garsanix.user.customDialogs.OTPSelectorDialog
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import org.greenrobot.eventbus.Subscribe
import java.util.regex.Pattern

class ChangePasswordFragment : Fragment() {
    /**
     * Request code shared by both startActivityForResult calls, so onActivityResult can recognise
     * the verification result by this one value.
     */
    private var successOTPVerification = 130
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registration here is undone in onDestroyView, so a view created again after being
        // destroyed registers again instead of staying subscribed twice.
        GlobalBus.bus.register(this)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Both password fields use the asterisk transformation, so typed characters are masked the
        // same way in each.
        requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).transformationMethod =
            AsteriskPasswordTransformationMethod()
        requireView().findViewById<AppCompatEditText>(R.id.et_confirm_pass).transformationMethod =
            AsteriskPasswordTransformationMethod()
        requireView().findViewById<AppCompatButton>(R.id.bt_change_pw)
            .setOnClickListener {
                // The keyboard is hidden before validation, so any snackbar from a failed check is
                // shown after the keyboard is dismissed.
                GarsanixUtils.hideKeyboard(
                    activity!!,
                    requireView().findViewById<AppCompatButton>(R.id.bt_change_pw)
                )
                if (checkValidation())
                    showOTPOptions()
            }
    }

    /**
     * Sets every visible label, hint and button text from resource strings passed through
     * GarsanixUtils.getString; it is called on view creation and again from message when a
     * refresh_language event arrives.
     */
    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            GarsanixUtils.getString(activity!!, getString(R.string.change_pass))
        requireView().findViewById<AppCompatTextView>(R.id.txt_change_pass).text =
            GarsanixUtils.getString(activity!!, getString(R.string.new_pass))
        requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).hint =
            GarsanixUtils.getString(activity!!, getString(R.string.enter_new_pass))
        requireView().findViewById<AppCompatTextView>(R.id.txt_confirm_pass).text =
            GarsanixUtils.getString(activity!!, getString(R.string.confirm_new_pass))
        requireView().findViewById<AppCompatEditText>(R.id.et_confirm_pass).hint =
            GarsanixUtils.getString(activity!!, getString(R.string.enter_confirm_password))
        requireView().findViewById<AppCompatButton>(R.id.bt_change_pw).text =
            GarsanixUtils.getString(activity!!, getString(R.string.submit))
    }

    private fun showOTPOptions() {
        var customDialog = OTPSelectorDialog(
            activity!!,
            context!!,
            GarsanixUtils.getString(activity!!, getString(R.string.send_ver_code_to)),
            false
        )

        customDialog.showDialog()

        // The dialog is shown before its click listener is attached; the chosen item arrives as
        // its display string.
        customDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(string: String) {
                // Only an exact match with the Text_Message string picks the phone channel; any
                // other selection falls through to the email branch.
                if (string == getString(R.string.Text_Message)) {
                    startActivityForResult(
                        Intent(
                            context!!,
                            OTPEmailTextVerificationActivity::class.java
                        ).apply {
                            putExtra("activity", "change_password")
                            putExtra("otp_type", "phone")
                            // The untrimmed text of the new-password field is sent, while
                            // isValidatePassword was given the trimmed text.
                            putExtra(
                                "changepass_value",
                                requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString()
                            )
                        }, successOTPVerification
                    )
                } else {
                    startActivityForResult(
                        Intent(
                            context!!,
                            OTPEmailTextVerificationActivity::class.java
                        ).apply {
                            putExtra("activity", "change_password")
                            putExtra("otp_type", "email")
                            putExtra(
                                "changepass_value",
                                requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString()
                            )
                        }, successOTPVerification
                    )
                }
            }
        })
    }

    private fun isValidatePassword(password: String): Boolean {
        // Requires at least one uppercase letter, one digit, one symbol from the listed set and a
        // total length of 8 or more; for example "Abcdefg1!" matches, while "abcdefg1!" fails for
        // lack of an uppercase letter.
        val password_pattern = Pattern.compile("^(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[#_?!@\$%^&*-]).{8,}$")
        val passwordMatcher = password_pattern.matcher(password)
        return passwordMatcher.matches()
    }

    /**
     * The checks form an else-if chain, so only the first failure is reported in a snackbar and
     * the later checks are skipped; true is returned only when every check passes.
     */
    private fun checkValidation(): Boolean {
        var status = true
        if (TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString())) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.val_enter_new_password)),
                activity!!
            )
            status = false
        } else if (!isValidatePassword(
                requireView().findViewById<AppCompatEditText>(R.id.et_new_pass)
                    .text.toString().trim()
            )
        ) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.valid_regrex_password)
                ), activity!!
            )
            status = false
        } else if (TextUtils.isEmpty(
                requireView().findViewById<AppCompatEditText>(R.id.et_confirm_pass).text.toString()
            )
        ) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.val_enter_confirm_password)
                ), activity!!
            )
            status = false
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString() != requireView().findViewById<AppCompatEditText>(
                R.id.et_confirm_pass
            ).text.toString()
        ) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    activity!!,
                    getString(R.string.val_password_not_match)
                ), activity!!
            )
            status = false
        }
        return status

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK for this fragment's request code acts; a cancelled or failed
        // verification leaves the user on this screen with the fields intact.
        if (requestCode == successOTPVerification)
            if (resultCode == Activity.RESULT_OK) {
                // Pops back-stack entries up to and including the one named with this class's
                // qualified name, which takes this screen away after a successful change.
                activity!!.supportFragmentManager.popBackStack(
                    ChangePasswordFragment::class.qualifiedName,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }
    }

    /**
     * Delivered through GlobalBus while registered; any message other than the refresh_language
     * string is ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the registration in onCreateView, so events stop arriving once the view that
        // initViews writes to is gone.
        GlobalBus.bus.unregister(this)
    }
}
