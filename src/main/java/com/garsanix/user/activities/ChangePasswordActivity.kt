/*
 * Sets a new password using a previously entered OTP, sent through either the email or the SMS
 * channel. onCreate reads the channel, the matching email or phone number and the OTP from the
 * launching intent. A button click runs checkValidation, and only if it passes does
 * doChangePassword send the request that changePassword builds. The request runs on an IO thread
 * and its result is handled on the main thread. A 200 status shows a dialog that cannot be
 * cancelled; its OK button clears the login flag and restarts at LoginActivity in a fresh task.
 */
package com.garsanix.user.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.base.AsteriskPasswordTransformationMethod
import com.garsanix.user.models.CommonModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_change_password.*

import java.util.regex.Pattern

class ChangePasswordActivity : AppCompatActivity() {
    /**
     * Set in onCreate from intent extras; only userEmail or phone is filled, depending on otpType,
     * and the other stays empty.
     */
    private var userEmail = ""
    private var phone = ""
    private var otpType = ""
    private var userEnteredOtp = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        toolbar.setBackgroundColor(
                ContextCompat.getColor(
                        this,
                        R.color.colorPrimary
                )
        )
        common_toolbar_title.text = GarsanixUtils.getString(this, getString(R.string.reset_password))

        initViews()
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()

        // Any value other than "email" takes the SMS path and reads the "phone" extra instead.
        otpType = intent.getStringExtra("otp_type") // Get selected type of data (email or sms)
        if (otpType == "email") {
            userEmail = intent.getStringExtra("user_email")
            userEnteredOtp = intent.getStringExtra("user_entered_otp")
        } else {
            phone = intent.getStringExtra("phone")
            userEnteredOtp = intent.getStringExtra("user_entered_otp")
        }

        // Both fields mask input with asterisks rather than the platform's default dots.
        et_new_pass.transformationMethod = AsteriskPasswordTransformationMethod()
        et_confirm_pass.transformationMethod = AsteriskPasswordTransformationMethod()

        bt_change_pw.setOnClickListener {
            GarsanixUtils.hideKeyboard(this, bt_change_pw)
            // The network request is gated on validation, so no call is made while any field check
            // fails.
            if (checkValidation()) doChangePassword()
        }
    }



    private fun isValidatePassword(password: String): Boolean {
        // Requires at least one uppercase letter, one digit and one of the listed symbols, with
        // eight or more characters overall; for example "Passw0rd!" matches, while "password1!"
        // fails for lack of an uppercase letter.
        return Pattern.compile("^(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[#_?!@\$%^&*-]).{8,}\$").matcher(password).matches()
    }
    /**
     * Function to validate edittext data
     */
    private fun checkValidation(): Boolean {
        // Checks run in order and stop at the first failure, so only one snackbar is shown per
        // click.
        if (TextUtils.isEmpty(et_new_pass.text.toString())) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(this, getString(R.string.val_enter_new_password)),
                this
            )
            return false
        } else if (!isValidatePassword(et_new_pass.text.toString().trim())) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(this, getString(R.string.valid_regrex_password)),
                this
            )
            return false
        } else if (TextUtils.isEmpty(et_confirm_pass.text.toString())) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(this, getString(R.string.val_enter_confirm_password)),
                this
            )
            return false
        } else if (et_new_pass.text.toString() != et_confirm_pass.text.toString()) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(this, getString(R.string.val_password_not_match)),
                this
            )
            return false
        } else {
            return true
        }
    }


    private fun initViews() {
        txt_change_pass.text = GarsanixUtils.getString(
                this, getString(R.string
                .new_pass))
        et_new_pass.hint = GarsanixUtils.getString(
                this, getString(R.string
                .new_pass))
        txt_confirm_pass.text = GarsanixUtils.getString(
                this, getString(R.string
                .confirm_new_pass))
        et_confirm_pass.hint = GarsanixUtils.getString(
                this, getString(R.string
                .confirm_pass))
        bt_change_pw.text = GarsanixUtils.getString(this, getString(R.string
                .submit))
    }

    /**
     * Function to do the change password
     */
    private fun doChangePassword() {
        // When offline, no request is made and no progress dialog is shown; only the network error
        // snackbar appears.
        if (Connectivity.isConnected(this)) {
            GarsanixUtils.showProgressDialog(this, true)
            changePassword()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { commonModelResponse ->
                                if (commonModelResponse != null) {
                                    // Only status 200 counts as success; any other status shows
                                    // the server's own message as a snackbar.
                                    if (commonModelResponse.status == 200) {
                                        GarsanixUtils.dismissProgressDialog()
                                        alertSuccess(commonModelResponse.message)
                                    } else {
                                        GarsanixUtils.dismissProgressDialog()
                                        GarsanixUtils.showSnackBar(commonModelResponse.message, this)
                                    }
                                }
                            }, { error ->
                        GarsanixUtils.dismissProgressDialog()
                        // Transport or parsing errors are logged and replaced by a generic message
                        // for the user.
                        Log.e("API error", error.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                this,
                                getString(R.string.something_went_wrong)
                            ), this
                        )
                    })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    this,
                    getString(R.string.err_network_response)
                ), this
            )
        }
    }


    private fun changePassword(): Observable<CommonModel> {
        val apiServices = APIServices()
        val map = HashMap<String, String>()
        // Both channels send the untrimmed new password, the otp and otp_via; the email path
        // identifies the user by "email", while the SMS path uses "mobile_number".
        if (otpType == "email") {
            map["password"] = et_new_pass.text.toString()
            map["email"] = userEmail
            map["otp_via"] = "email"
            map["otp"] = userEnteredOtp
        } else {
            map["password"] = et_new_pass.text.toString()
            map["mobile_number"] = phone
            map["otp_via"] = "sms"
            map["otp"] = userEnteredOtp
        }
        return apiServices.apiInterface.changefpPassword(map)
    }

    /**
     * To show success message
     * @param message
     */
    private fun alertSuccess(message: String?) {
        val alertDialog: AlertDialog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.garsanix))
        alertDialog.setMessage(message)
        // Not cancellable, so the user can only leave through OK, which runs the logout and
        // navigation below.
        alertDialog.setCancelable(false)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GarsanixUtils.getString(this, getString(R.string.ok))) { _, _ ->
            et_new_pass.text!!.clear()
            et_confirm_pass.text!!.clear()
            alertDialog.dismiss()
            // Clearing "is_login" forces a fresh login with the new password.
            GarsanixApplication.pref.edit().putBoolean("is_login", false).apply()
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this
            // screen or the earlier reset steps.
            startActivity(Intent(this, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        alertDialog.show()
    }

    /**
     * Function to set navigation Home As Up
     */
    private fun setNavigationHomeAsUp() {
        // Hides the default title, since the custom common_toolbar_title shows it, and replaces
        // the up arrow with back_arrow.
        if (supportActionBar != null) {
            val actionBar = supportActionBar
            actionBar?.setDisplayShowTitleEnabled(false)
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    /**
     * Function to control menu item click
     * @param item
     * @return
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home finishes the activity, and the item is still passed to the superclass afterwards.
        if (item != null && item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
