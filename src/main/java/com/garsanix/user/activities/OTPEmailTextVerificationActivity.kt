/*
 * Sends a one-time code to the logged-in user's email or phone, then checks the code the user
 * types in. onCreate reads the "activity" and "otp_type" extras and fills email or phone from the
 * stored user. It then asks for a code at once, and the resend link repeats that request. Submit
 * checks that the code has six characters, then calls the profile check (for signup and edit
 * profile) or the password-change check. Every network call follows one pattern: check
 * connectivity, show a progress dialog, run on the io scheduler, read the CommonModel status on
 * the main thread and dismiss the dialog.
 */
package com.garsanix.user.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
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
import kotlinx.android.synthetic.main.activity_verification.*

class OTPEmailTextVerificationActivity : AppCompatActivity() {

    // Assigned in onCreate only after the first code request has started. That is enough, because
    // only checkOTPVerificationForEditProfile reads it, and that runs after a submit click.
    private lateinit var sharedPreferences: SharedPreferences
    // Stays empty unless otp_type is "email". It is sent as the email parameter in both the
    // request and the check.
    private var email = ""
    // Built as "country_code-phone", so country code 1 and phone 5550100 give "1-5550100". Stays
    // empty unless otp_type is "phone".
    private var phone = ""
    // Decides which otptype the code request sends and which check submit calls. A value that
    // matches no branch leaves both buttons doing nothing.
    private var fromActivity = ""
    // Filled only on the change_password path, where it is sent with the code to changePassword.
    private var newPassword = ""
    // "email" picks the email parameters; the request builders treat any other value as SMS.
    private var otpType = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        common_toolbar_title.text = GarsanixUtils.getString(this, getString(R.string.verification))

        // Runs before the extras are read, so the phone branches can replace the default six-digit
        // message set here.
        initViews()

        fromActivity = intent.getStringExtra("activity")
        otpType = intent.getStringExtra("otp_type")
        when (fromActivity) {
            "new_signup_activity" -> {
                // Needs a logged-in user saved in preferences; the !! throws if none is stored.
                val userDetails = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                when (otpType) {
                    "email" -> {
                        email = userDetails!!.email.toString()
                        txt_email_id.text = email
                        // The code is requested as soon as the screen opens, so the user does not
                        // have to press resend first.
                        callGetOTP(otpType)
                    }
                    "phone" -> {
                        txt_otp_msg.text = GarsanixUtils.getString(this, getString(R.string.please_enter_6_digit_otp_for_phone))
                        phone = "${userDetails!!.country_code}-${userDetails.phone}"
                        txt_email_id.text = phone
                        callGetOTP(otpType)
                    }
                }
            }
            "edit_profile" -> {
                val userDetails = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                when (otpType) {
                    "email" -> {
                        email = userDetails!!.email.toString()
                        txt_email_id.text = email
                        callGetOTP(otpType)
                    }
                    "phone" -> {
                        txt_otp_msg.text = GarsanixUtils.getString(this, getString(R.string.please_enter_6_digit_otp_for_phone))
                        phone = "${userDetails!!.country_code}-${userDetails.phone}"
                        txt_email_id.text = phone
                        callGetOTP(otpType)
                    }
                }
            }
            "change_password" -> {
                // This is the only branch that differs from the others: it also keeps the new
                // password for the final changePassword call.
                newPassword = intent.getStringExtra("changepass_value")
                val userDetails = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                when (otpType) {
                    "email" -> {
                        email = userDetails!!.email.toString()
                        txt_email_id.text = email
                        callGetOTP(otpType)
                    }
                    "phone" -> {
                        txt_otp_msg.text = GarsanixUtils.getString(this, getString(R.string.please_enter_6_digit_otp_for_phone))
                        phone = "${userDetails!!.country_code}-${userDetails.phone}"
                        txt_email_id.text = phone
                        callGetOTP(otpType)
                    }
                }
            }
        }
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)


        btn_submit.setOnClickListener {
            GarsanixUtils.hideKeyboard(this, btn_submit)
            // Nothing is sent unless at least six characters have been typed.
            if (checkValidation()) {
                when (fromActivity) {
                    "new_signup_activity" -> doOTPVerificationForEditProfile()
                    "edit_profile" -> doOTPVerificationForEditProfile()
                    "change_password" -> doChangePassOTPVerification()
                }
            }

        }

        tv_resend_otp.setOnClickListener {
            GarsanixUtils.hideKeyboard(this, btn_submit)
            // All three known sources re-request with the same otpType; any other source does
            // nothing.
            when (fromActivity) {
                "new_signup_activity" -> callGetOTP(otpType)
                "edit_profile" -> callGetOTP(otpType)
                "change_password" -> callGetOTP(otpType)
            }
        }
    }

    private fun initViews() {
        txt_otp_msg.text = GarsanixUtils.getString(this, getString(R.string.please_enter_6_digit_otp))
        txt_enter_otp.text = GarsanixUtils.getString(this, getString(R.string.enter_otp))
        btn_submit.text = GarsanixUtils.getString(this, getString(R.string.submit))
        tv_resend_otp.text = GarsanixUtils.getString(this, getString(R.string.resend_otp))

    }

    private fun checkValidation(): Boolean {

        var validationFlag = true

        when {
            // Only a lower bound is checked: "12345" fails, while "123456" or a longer entry
            // passes.
            txt_pin_entry.text.toString().length < 6 -> {
                validationFlag = false
                GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.val_enter_pin)), this)
            }
        }
        return validationFlag
    }

    private fun callGetOTP(otpType: String) {

        // When offline, no dialog is shown and no request is made; only the network message
        // appears.
        if (Connectivity.isConnected(this)) {
            GarsanixUtils.showProgressDialog(this, true)
            getotp(otpType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                            return@subscribe
                        }
                        if (response != null) {
                            when (response.status) {
                                // Only status 200 counts as a sent code; any other status shows
                                // the server's message in a snackbar.
                                200 -> {
                                    GarsanixUtils.dismissProgressDialog()
                                    // false keeps the screen open after OK, so the user can type
                                    // the code that was just sent.
                                    alertSuccess(response.message, false)
                                }

                                else -> {
                                    GarsanixUtils.dismissProgressDialog()
                                    GarsanixUtils.showSnackBar(response.message, this)

                                }
                            }
                        }
                    }, { throwable ->
                        GarsanixUtils.dismissProgressDialog()
                        // Transport or parsing failures end up here; the user sees a generic
                        // message while the detail is only logged.
                        Log.e("API error", throwable.toString())

                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.something_went_wrong)), this)
                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.err_network_response)), this)
        }
    }

    private fun getotp(otpType: String): Observable<CommonModel> {
        val apiService = APIServices()
        val params = HashMap<String, String>()
        // The signup path sends no otptype key at all.
        if (fromActivity == "edit_profile") {
            params["otptype"] = "editprofile"
        } else if (fromActivity == "change_password") {
            params["otptype"] = "changepassword"
        }


        // For example, change_password with phone sends otptype=changepassword, otp_via=sms and
        // mobile_number=phone.
        if (otpType == "email") {
            params["otp_via"] = "email"
            params["email"] = email
        } else {
            params["otp_via"] = "sms"
            params["mobile_number"] = phone
        }

        // A new APIServices is built for each request; the returned Observable is cold, so nothing
        // is sent until callGetOTP subscribes.
        return apiService.getApiInterface().getOTP(params)

    }

    // Used by both the signup and edit-profile paths. Success closes the screen with RESULT_OK and
    // shows no message.
    private fun doOTPVerificationForEditProfile() {
        if (Connectivity.isConnected(this)) {
            GarsanixUtils.showProgressDialog(this, true)
            checkOTPVerificationForEditProfile()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->

                        if (response != null) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                                return@subscribe
                            }

                            when (response.status) {
                                200 -> {
                                    GarsanixUtils.dismissProgressDialog()
                                    val returnIntent = Intent()
                                    // The caller gets RESULT_OK with an empty intent; it must
                                    // check only the result code.
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish()

                                }

                                else -> {
                                    GarsanixUtils.dismissProgressDialog()
                                    GarsanixUtils.showSnackBar(response.message, this)
                                }
                            }
                        }
                    }, { throwable ->
                        GarsanixUtils.dismissProgressDialog()

                        Log.e("error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.something_went_wrong)), this)

                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.err_network_response)), this)
        }
    }

    private fun checkOTPVerificationForEditProfile(): Observable<CommonModel> {
        val apiService = APIServices()
        val params = HashMap<String, String>()
        // Spaces around the code are trimmed here, but the length check in checkValidation was
        // made on the untrimmed text.
        params["otp"] = txt_pin_entry.text.toString().trim()
        params["device_type"] = "android"
        // Uses the saved "device_token" if it exists, otherwise the Firebase token. The fallback
        // argument is evaluated on every call, even when the key is present.
        params["device_token"] = sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())

        if (otpType == "email") {
            params["otp_via"] = "email"
            params["email"] = email
        } else {
            params["otp_via"] = "sms"
            params["mobile_number"] = phone
        }

        // The same endpoint checks codes for both signup and edit profile; only otp_via with email
        // or mobile_number differs.
        return apiService.getApiInterface().checkEditProfileOTPCode(params)
    }


    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            // Shows a custom back arrow, while the toolbar's own title is hidden in favour of
            // common_toolbar_title.
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Finishing without setResult leaves Android's default RESULT_CANCELED for the
                // caller.
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Show success alert with given message in android alert dialog object
     *
     * @param message - success message
     * @param isFinish - whether to finish with an OK result once the dialog is dismissed
     */
    private fun alertSuccess(message: String, isFinish: Boolean) {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.garsanix))
        alertDialog.setMessage(message)
        // Not cancelable, so the OK button is the only way to close it, and the isFinish step
        // cannot be skipped.
        alertDialog.setCancelable(false)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GarsanixUtils.getString(this, getString(R.string.ok))) { dialog, _ ->
            dialog.dismiss()
            // true only after a password change succeeds; after a code is sent the dialog just
            // closes.
            if (isFinish) {
                // Activity finished ok, return the result
                val returnIntent = Intent()
                setResult(Activity.RESULT_OK, returnIntent);
                finish()
            }


        }
        alertDialog.show()
    }

    // Same flow as the profile check, except that success shows the server message first and
    // finishes with RESULT_OK only after OK is pressed.
    private fun doChangePassOTPVerification() {
        if (Connectivity.isConnected(this)) {
            GarsanixUtils.showProgressDialog(this, true)
            checkChangePassOTPVerification()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->

                        if (response != null) {

                            // This guard sits inside the null check, so a null response skips it
                            // and does nothing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                                return@subscribe
                            }

                            when (response.status) {
                                200 -> {
                                    GarsanixUtils.dismissProgressDialog()
                                    // true makes the OK button set RESULT_OK and close the screen.
                                    alertSuccess(response.message, true)

                                }

                                else -> {
                                    GarsanixUtils.dismissProgressDialog()
                                    GarsanixUtils.showSnackBar(response.message, this)
                                }
                            }
                        }
                    }, { throwable ->
                        GarsanixUtils.dismissProgressDialog()

                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.something_went_wrong)), this)

                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(R.string.err_network_response)), this)
        }
    }

    private fun checkChangePassOTPVerification(): Observable<CommonModel> {
        // Sends only the trimmed code and the new password, both as positional arguments; no
        // email, phone or device token goes with them.
        return APIServices().getApiInterface().changePassword(txt_pin_entry.text.toString().trim(), newPassword)

    }

}
