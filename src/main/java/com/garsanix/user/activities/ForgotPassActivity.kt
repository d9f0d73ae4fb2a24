/*
 * Collects an email, validates it and asks the server to send a password-reset OTP to it. On
 * success it shows a dialog whose OK button opens the OTP verification screen with the same email.
 * A tap on submit hides the keyboard and runs checkValidation; only if that passes does
 * doForgotPassword check connectivity, show a progress dialog and subscribe to the request built
 * by forgotPassword. The request runs on the IO scheduler and its result comes back on the main
 * thread, where the progress dialog is dismissed in the success, failure-status and error branches
 * alike.
 */
package com.garsanix.user.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.CommonModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class ForgotPassActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        (findViewById(R.id.toolbar) as Toolbar).setBackgroundColor(
            ContextCompat.getColor(
                this@ForgotPassActivity,
                R.color.colorPrimary
            )
        )
        // The toolbar must become the support action bar before setNavigationHomeAsUp runs,
        // because that method does nothing while supportActionBar is null.
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        setNavigationHomeAsUp()
        (findViewById(R.id.common_toolbar_title) as AppCompatTextView).text = GarsanixUtils.getString(
            this@ForgotPassActivity,
            getString(R.string.reset_password)
        )

        initView()

        findViewById<AppCompatButton>(R.id.btn_submit).setOnClickListener {
            GarsanixUtils.hideKeyboard(this@ForgotPassActivity,findViewById<AppCompatButton>(R.id.btn_submit))
            // The network call is reached only when validation passes; a failed check has already
            // shown its own snackbar.
            if (checkValidation())
                doForgotPassword()
        }
    }

    /**
     * Returns false after showing one snackbar, or true with no message. The empty check uses the
     * untrimmed text, so whitespace-only input gets past it. For example, "  " is not empty, trims
     * to "", fails the pattern and gets the invalid-email message rather than the enter-email one.
     */
    private fun checkValidation() : Boolean {
        if (findViewById<AppCompatEditText>(R.id.et_email_id).text.toString().isEmpty()) {

            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(
                    this@ForgotPassActivity,
                    getString(R.string.val_enter_email)
                ), this@ForgotPassActivity
            )
            return false

        } else {
            if (!Patterns.EMAIL_ADDRESS.matcher(findViewById<AppCompatEditText>(R.id.et_email_id).text!!.trim { it <= ' ' })
                    .matches()){

                GarsanixUtils.showSnackBar(
                    GarsanixUtils.getString(
                        this@ForgotPassActivity,
                        getString(R.string.val_invalid_email)
                    ), this@ForgotPassActivity
                )
                return false

            } else {
                return true
            }
        }
    }

    private fun initView() {
        (findViewById(R.id.txt_title) as AppCompatTextView).text = GarsanixUtils.getString(
            this@ForgotPassActivity,
            getString(R.string.please_enter_your_reg_email_add_otp)
        )
        (findViewById(R.id.txt_email_title) as AppCompatTextView).text = GarsanixUtils.getString(
            this@ForgotPassActivity,
            getString(R.string.email)
        )
        (findViewById(R.id.et_email_id) as AppCompatEditText).hint = GarsanixUtils.getString(
            this@ForgotPassActivity,
            getString(R.string.email)
        )
        (findViewById(R.id.btn_submit) as AppCompatButton).text = GarsanixUtils.getString(
            this@ForgotPassActivity,
            getString(R.string.submit)
        )
    }

    private fun doForgotPassword() {
        // Offline, no progress dialog is shown and no request is made; only the network-error
        // snackbar appears.
        if (Connectivity.isConnected(this@ForgotPassActivity)) {

            GarsanixUtils.showProgressDialog(this@ForgotPassActivity, true)
            forgotPassword()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        result?.let {
                            // Only status 200 counts as success. Any other status shows the
                            // server's own message text as it is.
                            if (it.status == 200) {

                                GarsanixUtils.dismissProgressDialog()
                                alertSuccess(it.message)

                            } else {

                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(it.message, this@ForgotPassActivity)

                            }
                        }
                    },
                    {
                        // Reached on transport or parsing failures. The details go only to the
                        // log, and the user sees a generic message.
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", it.toString())
                        GarsanixUtils.showSnackBar(
                            GarsanixUtils.getString(
                                this@ForgotPassActivity, getString(
                                    R.string.something_went_wrong
                                )
                            ), this@ForgotPassActivity
                        )
                    })

        } else {

            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(this@ForgotPassActivity,
                getString(R.string.err_network_response)), this@ForgotPassActivity
            )

        }
    }

    /**
     * Builds the request body from the current field value, a fixed OTP channel of "email", and
     * the country from the currency data stored in the application's preferences, which is read
     * fresh on each call.
     */
    private fun forgotPassword(): Observable<CommonModel> {
        val currencyData =
            GarsanixApplication.getCurrencyData(GarsanixApplication.getPref())
        return APIServices().apiInterface.forgetPassword(HashMap<String, String>().apply {
            // The email is sent trimmed, the value that passed validation and that the OTP screen
            // uses.
            put("email", findViewById<AppCompatEditText>(R.id.et_email_id).text.toString().trim())
            put("otp_via", "email")
            put("country", currencyData.country)
        })
    }

    private fun alertSuccess(mMessage: String) {

        // Not cancelable, so the OK button is the only way to close the dialog, and OK always
        // leads on to the OTP screen.
        val alertDilog = AlertDialog.Builder(this@ForgotPassActivity, R.style.AlertDialogStyle).create()
        alertDilog.setTitle(getString(R.string.garsanix))
        alertDilog.setMessage(mMessage)
        alertDilog.setCancelable(false)
        alertDilog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            GarsanixUtils.getString(
                this@ForgotPassActivity,
                getString(R.string.ok)
            )
        ) { _, _ ->
            alertDilog.dismiss()
            // The email is read from the field again when OK is tapped and trimmed the same way as
            // in the request body. This activity is not finished, so going back from the OTP
            // screen returns here.
            startActivity(Intent(this@ForgotPassActivity, OTPVerificationActivity::class.java)
                .putExtra("activity", "OTP_FORGOT")
                .putExtra("otp_type","email")
                .putExtra("email",findViewById<AppCompatEditText>(R.id.et_email_id).text.toString().trim()))
        }
        alertDilog.show()

    }

    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    /**
     * The home (up) arrow finishes the screen, and the item is still passed to the superclass
     * afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
