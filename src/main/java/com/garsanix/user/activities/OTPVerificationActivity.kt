package com.garsanix.user.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.FaceBookModel
import com.garsanix.user.models.GoogleModel
import com.garsanix.user.models.SignUpModel
import com.garsanix.user.models.SignUpModelDataForParsing
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_verification.*

import okhttp3.MultipartBody

/**
 * Keeps all per-flow state in plain mutable fields that the request builders read directly, so
 * each builder depends on what onCreate stored; this class does not write them to
 * onSaveInstanceState.
 */
class OTPVerificationActivity : AppCompatActivity() {
    /**
     * Address the code is sent to or checked against. Depending on the flow it comes from the
     * logged-in user, an intent extra, or a parsed sign-up or social payload.
     */
    private var email = ""
    /**
     * Phone string sent as mobile_number on the SMS branch. In the new sign-up flow it is built
     * from the country code, a dash and the number.
     */
    private var phone = ""
    /**
     * Only set in the new_login_activity flow. It stays empty for new_signup_activity, which is
     * what makes doOTPVerificationForRegister fall through to registerUser.
     */
    private var modelType = ""
    private var password = ""
    /**
     * Channel selector. Exactly "email" selects email parameters; any other value, including
     * "phone", selects the SMS branch in every request builder.
     */
    private var otpType = "email"
    private var newPassword = ""
    /**
     * Flow key from the "activity" extra. It is compared against fixed strings in onCreate, on
     * submit and on resend, so all three when blocks must use the same spellings.
     */
    private var fromActivity = ""
    /**
     * Raw JSON for SignUpModelDataForParsing, kept as a string. onCreate parses it for display and
     * contact fields, and signUp parses it again to build the registration form.
     */
    private var signUpModel = ""
    /**
     * Raw JSON for GoogleModel. onCreate parses it for the email, and signInGoogle parses it again
     * for the remaining fields.
     */
    private var googleModel = ""
    /**
     * Raw JSON for FaceBookModel. onCreate parses it for the email, and signInFacebook parses it
     * again for the remaining fields.
     */
    private var facebookModel = ""
    /**
     * The "pref_user" preferences. Builders read them for the stored device_token and loginUser
     * writes through them, so they must be assigned before submit or resend can run.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Sets up the toolbar and default labels before the flow switch. The order matters because
     * initViews writes the email prompt text, which the phone branches below then overwrite.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        toolbar.setBackgroundColor(ContextCompat.getColor(this@OTPVerificationActivity,
                R.color.colorPrimary))
        common_toolbar_title.text = GarsanixUtils.getString(this@OTPVerificationActivity,
                getString(R.string.verification))
        initViews()
        // A value that matches no branch leaves every field at its default. In that case submit
        // and resend match no case either and do nothing.
        fromActivity = intent.getStringExtra("activity")

        // The calling screen decides which OTP flow this screen serves
        when (fromActivity) {
            "change_password" -> {
                // The new password is only held here. It is sent together with the entered code by
                // checkChangePassOTPVerification when the user submits.
                newPassword = intent.getStringExtra("changepass_value")
                val loggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                txt_email_id.text = loggedInUser.email
                email = loggedInUser.email
            }
            "signup_activity" -> {
                val loggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                txt_email_id.text = loggedInUser.email
                email = loggedInUser.email
                // A code is requested as soon as the screen opens for this flow. resendOTP uses
                // the logged-in user's id, not the email shown.
                doReSendOTP()
            }
            "OTP_FORGOT" -> {
                // Phone or email comes straight from the extras, and no code is sent on open.
                // Resend calls forgotPassword through the same channel chosen here.
                otpType = intent.getStringExtra("otp_type")
                if (otpType == "phone") {
                    phone = intent.getStringExtra("phone")
                    txt_otp_msg.text = GarsanixUtils.getString(this@OTPVerificationActivity,
                            getString(R.string.please_enter_6_digit_otp_for_phone))
                    txt_email_id.text = phone
                } else {
                    email = intent.getStringExtra("email")
                    txt_email_id.text = email
                }
            }
            "sign_in_with_google" -> {
                // Only email is set for this flow and no code is requested on open. Resend later
                // asks for one through callGetOTP using this email.
                email = intent.getStringExtra("email")
            }
            "new_signup_activity" -> {
                signUpModel = intent.getStringExtra("signup_model")
                password = intent.getStringExtra("password")
                otpType = intent.getStringExtra("otp_type")
                // The payload is parsed here only to read the contact fields. signUp parses the
                // same JSON again when the account is created.
                val signUpModelData = Gson().fromJson(signUpModel, SignUpModelDataForParsing::class.java)
                // Example: country_code "1" and phone "5550100" give phone "1-5550100", which the
                // SMS branch sends as mobile_number.
                phone = signUpModelData.country_code + "-" + signUpModelData.phone
                txt_email_id.text = signUpModelData.email
                email = signUpModelData.email
                // Any otp_type other than "email" switches both the prompt and the shown address
                // from the email to the combined phone string.
                if (otpType != "email") {
                    txt_otp_msg.text = GarsanixUtils.getString(this@OTPVerificationActivity,
                            getString(R.string.please_enter_6_digit_otp_for_phone))
                    txt_email_id.text = phone
                }
                // Sends the first registration code right away. The Gson parse above must already
                // have filled email and phone, because sendOTPToRegister reads them.
                doSendOTPToRegister()
            }
            "new_login_activity" -> {
                // modelType decides which social payload is parsed here and which sign-in call
                // runs after the code is accepted.
                modelType = intent.getStringExtra("model_type")
                otpType = intent.getStringExtra("otp_type")
                val gson = Gson()
                // Only the exact value "facebook_model" reads the Facebook extra. Every other
                // value, including a missing one, takes the Google branch.
                if (modelType == "facebook_model") {
                    facebookModel = intent.getStringExtra("facebook_model")
                    val facebookModelData = gson.fromJson(facebookModel, FaceBookModel::class.java)
                    txt_email_id.text = facebookModelData.email
                    email = facebookModelData.email
                } else {
                    googleModel = intent.getStringExtra("google_model")
                    val googleModelData = gson.fromJson(googleModel, GoogleModel::class.java)
                    txt_email_id.text = googleModelData.email
                    email = googleModelData.email
                }
                if (otpType != "email") {
                    // In this flow the phone number comes from its own extra, not from the social
                    // payload, and it is only read when the channel is not email.
                    phone = intent.getStringExtra("phone")
                    txt_otp_msg.text = GarsanixUtils.getString(this@OTPVerificationActivity,
                            getString(R.string.please_enter_6_digit_otp_for_phone))
                    txt_email_id.text = phone
                }
                doSendOTPToRegister()
            }
        }

        // Assigned after the when block above. The send calls started there use builders that do
        // not read device_token, so they do not touch this field.
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // Submit starts dimmed and disabled. The TextWatcher below is the only code that enables
        // it, once exactly six characters are present.
        btn_submit.animate().alpha(0.7f)
        btn_submit.isEnabled = false

        // After hiding the keyboard, checkValidation repeats the length check. On success, the
        // same flow key that set up the screen picks the verify call.
        btn_submit.setOnClickListener {
            GarsanixUtils.hideKeyboard(this@OTPVerificationActivity, btn_submit)
            if (checkValidation()) {
                // new_signup_activity and new_login_activity share one verify path; modelType
                // tells them apart only after the code is accepted.
                when (fromActivity) {
                    "signup_activity" -> doOTPVerification()
                    "change_password" -> doChangePassOTPVerification()
                    "OTP_FORGOT" -> doOTPVerificationForFP()
                    "sign_in_with_google" -> doGoogleOTPVerification()
                    "new_signup_activity" -> doOTPVerificationForRegister()
                    "new_login_activity" -> doOTPVerificationForRegister()
                }
            }
        }

        txt_pin_entry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Example: typing the sixth digit enables the button at full opacity. A length of
                // 5, or of 7 if the view allows it, dims and disables it again.
                if (s != null && s.length == 6) {
                    btn_submit.animate().alpha(1.0f)
                    btn_submit.isEnabled = true
                } else {
                    btn_submit.animate().alpha(0.7f)
                    btn_submit.isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {}

        })

        txt_pin_entry.setOnPinEnteredListener {
        }

        // Resend repeats the flow's send request. For the new sign-up and new login flows this is
        // the same call that onCreate made on open.
        tv_resend_otp.setOnClickListener {
            // Clearing the pin fires the TextWatcher with length 0, which disables submit until a
            // fresh six-character code is typed.
            txt_pin_entry.text!!.clear()
            GarsanixUtils.hideKeyboard(this@OTPVerificationActivity, btn_submit)
            when (fromActivity) {
                "signup_activity" -> doReSendOTP()
                "change_password" -> doChangePWWS()
                "sign_in_with_google" -> callGetOTP()
                "OTP_FORGOT" -> doForgotPassword()
                "new_signup_activity" -> doSendOTPToRegister()
                "new_login_activity" -> doSendOTPToRegister()
            }
        }
    }

    /**
     * Writes the default labels through GarsanixUtils.getString. The prompt set here is the email
     * variant, which the phone branches in onCreate replace.
     */
    private fun initViews() {
        txt_otp_msg.text = GarsanixUtils.getString(this@OTPVerificationActivity,
                getString(R.string.please_enter_6_digit_otp))
        txt_enter_otp.text = GarsanixUtils.getString(this@OTPVerificationActivity,
                getString(R.string.enter_otp))
        btn_submit.text = GarsanixUtils.getString(this@OTPVerificationActivity,
                getString(R.string.submit))
        tv_resend_otp.text = GarsanixUtils.getString(this@OTPVerificationActivity,
                getString(R.string.resend_otp))
    }

    /**
     * Returns false and shows a snackbar when fewer than six characters are entered. Any longer
     * input passes, because this check sets no upper bound.
     */
    private fun checkValidation(): Boolean {
        return when {
            txt_pin_entry.text.toString().length < 6 -> {
                GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                        getString(R.string.val_enter_pin))
                        , this@OTPVerificationActivity)
                false
            }
            else -> {
                true
            }
        }
    }

    /**
     * Verify step for signup_activity, where the account already exists and is stored as the
     * logged-in user.
     */
    private fun doOTPVerification() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            checkOTPVerification().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if (response != null) {
                            // Only status 200 counts as success. Any other status keeps the user
                            // on this screen with the server's message.
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                val currentLoggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
                                // Marks the cached user verified and saves it back through
                                // loginUser into the same preferences, so later reads of the
                                // logged-in user see "1".
                                currentLoggedInUser!!.is_verified = "1"
                                GarsanixApplication.loginUser(currentLoggedInUser, sharedPreferences, true)
                                val user = FirebaseCustomerModel(getString(R.string.fullname, currentLoggedInUser.first_name, currentLoggedInUser.last_name),
                                        currentLoggedInUser.profile_image, 1)
                                // Registers the user in Firebase under the server id. The record
                                // holds the name built from the fullname format string, the
                                // profile image and the value 1.
                                FirebaseHelper.addNewUser(currentLoggedInUser.id, user)
                                // check_user_via_signup is set to true by each path here that ends
                                // in a verified sign-up, a registration or a social sign-in.
                                GarsanixApplication.getPref()!!.edit().putBoolean("check_user_via_signup", true).apply()
                                // Unlike the other success paths, this one opens HomeActivity
                                // without clearing the task flags and then finishes only this
                                // screen.
                                startActivity(Intent(this@OTPVerificationActivity, HomeActivity::class.java))
                                finish()
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    /**
     * Verify step for new_signup_activity and new_login_activity. The code is checked first, and
     * the account is created or signed in only after status 200.
     */
    private fun doOTPVerificationForRegister() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            checkOTPVerification().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // Example: new_signup_activity never sets modelType, so it stays
                                // "" and registerUser runs. A login with model_type "google_model"
                                // calls callSignInWithGoogle, and any other login value also falls
                                // to registerUser.
                                when (modelType) {
                                    "facebook_model" -> callSignInWithFaceBook()
                                    "google_model" -> callSignInWithGoogle()
                                    else -> registerUser()
                                }
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    /**
     * Builds the verifyOTP form map shared by the signup_activity and register flows. The keys
     * differ only by channel and by the signupotp marker.
     */
    private fun checkOTPVerification(): Observable<CommonModel> {
        val apiService = APIServices()
        val params: HashMap<String, String> = HashMap()
        // Example: new_signup_activity with otp_type "phone" sends otp_via "sms", otp, signupotp
        // "1", mobile_number and the device fields. new_login_activity with "email" sends otp_via
        // "email" and email, without signupotp.
        if (otpType == "email") {
            if (fromActivity == "new_signup_activity") {
                params.put("signupotp", "1")
                params.put("otp_via", "email")
                params.put("otp", txt_pin_entry.text.toString().trim())
                params.put("email", email)
                params.put("device_type", "android")
                // device_token comes from saved preferences, falling back to
                // GarsanixUtils.getFirebaseToken(). The !! throws if both yield null.
                params.put("device_token", sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!)
            } else {
                params.put("otp_via", "email")
                params.put("otp", txt_pin_entry.text.toString().trim())
                params.put("email", email)
                params.put("device_type", "android")
                params.put("device_token", sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!)
            }
        } else {
            if (fromActivity == "new_signup_activity") {
                params.put("otp_via", "sms")
                params.put("otp", txt_pin_entry.text.toString().trim())
                params.put("signupotp", "1")
                params.put("mobile_number", phone)
                params.put("device_type", "android")
                params.put("device_token", sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!)
            } else {
                params.put("otp_via", "sms")
                params.put("otp", txt_pin_entry.text.toString().trim())
                params.put("mobile_number", phone)
                params.put("device_type", "android")
                params.put("device_token", sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!)
            }
        }

        return apiService.getApiInterface().verifyOTP(params)
    }

    /**
     * Verify step for forgotten passwords. A valid code is passed on as user_entered_otp to
     * ChangePasswordActivity, and this screen stays on the back stack.
     */
    private fun doOTPVerificationForFP() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            checkOTPVerificationForFP()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: SignUpModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // The extras differ by channel: user_email on the email path and
                                // phone on the SMS path. otp_type is passed in both cases.
                                if (otpType == "email") {
                                    startActivity(Intent(this@OTPVerificationActivity, ChangePasswordActivity::class.java)
                                            .putExtra("user_email", email)
                                            .putExtra("otp_type", otpType)
                                            .putExtra("user_entered_otp", txt_pin_entry.text.toString().trim()))
                                } else {
                                    startActivity(Intent(this@OTPVerificationActivity, ChangePasswordActivity::class.java)
                                            .putExtra("phone", phone)
                                            .putExtra("otp_type", otpType)
                                            .putExtra("user_entered_otp", txt_pin_entry.text.toString().trim()))
                                }

                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    /**
     * Same fields as the non-sign-up branch of checkOTPVerification, sent to checkFPCode instead.
     * The response is parsed as SignUpModel rather than CommonModel.
     */
    private fun checkOTPVerificationForFP(): Observable<SignUpModel> {
        val apiService = APIServices()
        val params: HashMap<String, String> = HashMap()
        if (otpType == "email") {
            params.put("otp_via", "email")
            params.put("email", email)
            params.put("otp", txt_pin_entry.text.toString().trim())
            params.put("device_type", "android")
            params.put("device_token", sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!)
        } else {
            params.put("otp_via", "sms")
            params.put("mobile_number", phone)
            params.put("otp", txt_pin_entry.text.toString().trim())
            params.put("device_type", "android")
            params.put("device_token", sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!)
        }

        return apiService.getApiInterface().checkFPCode(params)
    }

    /**
     * Turns off the default title, since onCreate writes the title into common_toolbar_title. It
     * then enables the up button with the back_arrow drawable.
     */
    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            val actionBar: ActionBar? = supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeButtonEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.back_arrow)
            }
        }
    }

    /**
     * The up arrow closes this screen without setting a result. super still runs for every item,
     * including home.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resend for OTP_FORGOT. On success the server message appears in a dialog that leaves this
     * screen open for the new code.
     */
    private fun doForgotPassword() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            forgotPassword().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                alertSuccess(response.message, false)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    /**
     * Requests a new forgot-password code through the channel chosen on entry: email when otpType
     * is "email", otherwise SMS to phone.
     */
    private fun forgotPassword(): Observable<CommonModel> {
        val params: HashMap<String, String> = HashMap()
        val apiService = APIServices()
        if (otpType == "email") {
            params.put("otp_via", "email")
            params.put("email", email)
        } else {
            params.put("otp_via", "sms")
            params.put("mobile_number", phone)
        }

        return apiService.getApiInterface().forgetPassword(params)
    }

    /**
     * Shows a non-cancelable dialog with the server message, so only OK dismisses it. When
     * isFinish is true, OK also sets RESULT_OK with an empty intent and closes the screen; only
     * the change-password verify path passes true.
     */
    private fun alertSuccess(message: String, isFinish: Boolean) {
        val alertDialog = AlertDialog.Builder(this@OTPVerificationActivity, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.garsanix))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, GarsanixUtils.getString(this@OTPVerificationActivity,
                getString(R.string.ok)), DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
            alertDialog.dismiss()
            if (isFinish) {
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
        alertDialog.show()
    }

    /**
     * Sends a new code for the signup_activity flow, both on open and on resend. Success only
     * shows the message.
     */
    private fun doReSendOTP() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            resendOTP().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                alertSuccess(response.message, false)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    /**
     * Sends the registration code for new sign-up and new login, both on open and on resend.
     * Success shows the message and waits for input.
     */
    private fun doSendOTPToRegister() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            sendOTPToRegister().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                alertSuccess(response.message, false)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    /**
     * Creates the account once the code has been accepted. On 200 the returned user is saved as
     * logged in and added to Firebase, then HomeActivity replaces the whole task.
     */
    private fun registerUser() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            signUp().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: SignUpModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixApplication.loginUser(response.data, sharedPreferences, true)
                                val user = FirebaseCustomerModel(getString(R.string.fullname, response.data.first_name, response.data.last_name), response.data.profile_image, 1)
                                FirebaseHelper.addNewUser(response.data.id, user)
                                GarsanixApplication.getPref()!!.edit().putBoolean("check_user_via_signup", true).apply()
                                // NEW_TASK together with CLEAR_TASK removes this screen and
                                // everything under it, so this path does not call finish().
                                startActivity(Intent(this@OTPVerificationActivity, HomeActivity::class.java)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    /**
     * Re-parses the stored sign-up JSON and sends it as multipart text fields. The password comes
     * from the intent extra, and the device fields are added here.
     */
    private fun signUp(): Observable<SignUpModel> {
        val signUpModelData = Gson().fromJson(signUpModel, SignUpModelDataForParsing::class.java)
        val builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
        // TextUtils.isEmpty is true for both null and "", so in either case the profile_image key
        // is left out of the form entirely.
        if (!TextUtils.isEmpty(signUpModelData.profile_image))
            builder.addFormDataPart("profile_image", signUpModelData.profile_image)
        builder.addFormDataPart("first_name", signUpModelData.first_name)
                .addFormDataPart("last_name", signUpModelData.last_name)
                .addFormDataPart("email", signUpModelData.email)
                .addFormDataPart("country_code", signUpModelData.country_code)
                .addFormDataPart("phone", signUpModelData.phone)
                .addFormDataPart("password", password)
                .addFormDataPart("device_type", "android")
                .addFormDataPart("device_token", sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!)
                .addFormDataPart("country", signUpModelData.country)
                .addFormDataPart("state", signUpModelData.state)
                .addFormDataPart("currency_code", signUpModelData.currency_code)
                .addFormDataPart("currency_symbol", signUpModelData.currency_symbol)
                .addFormDataPart("u_country_code", signUpModelData.u_country_code)
        val requestBody = builder.build()
        return APIServices().getApiInterface().signup(requestBody)
    }

    /**
     * Requests a code using the logged-in user's id; the !! throws if no user is stored. sendOTP
     * makes the identical call.
     */
    private fun resendOTP(): Observable<CommonModel> {
        val currentLoggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
        return APIServices().getApiInterface().getOTP(currentLoggedInUser!!.id)
    }

    /**
     * Builds the email-or-SMS map for getOTP, keyed the same way as forgotPassword but sent to a
     * different endpoint.
     */
    private fun sendOTPToRegister(): Observable<CommonModel> {
        val params: HashMap<String, String> = HashMap()
        val apiService = APIServices()
        if (otpType == "email") {
            params.put("otp_via", "email")
            params.put("email", email)
        } else {
            params.put("otp_via", "sms")
            params.put("mobile_number", phone)
        }
        return apiService.getApiInterface().getOTP(params)
    }

    /**
     * Verify for sign_in_with_google. It passes email, code and 1 to verifyOTP, and on 200 opens
     * HomeActivity as a new task without saving a user here.
     */
    private fun doGoogleOTPVerification() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            checkGoogleOTPVerification().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                startActivity(Intent(this@OTPVerificationActivity, HomeActivity::class.java)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong)),
                                this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response)),
                    this@OTPVerificationActivity)
        }
    }

    private fun checkGoogleOTPVerification(): Observable<CommonModel> {
        return APIServices().getApiInterface().verifyOTP(email, txt_pin_entry.text.toString().trim(), 1)
    }

    /**
     * Verify for change_password. The code and the stored new password go in one changePassword
     * request, and on 200 the dialog closes the screen with RESULT_OK.
     */
    private fun doChangePassOTPVerification() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            checkChangePassOTPVerification().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                alertSuccess(response.message, true)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong)),
                                this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    private fun checkChangePassOTPVerification(): Observable<CommonModel> {
        return APIServices().getApiInterface().changePassword(txt_pin_entry.text.toString().trim(), newPassword)
    }

    /**
     * Resend for change_password; it requests a code by the logged-in user's id through sendOTP.
     */
    private fun doChangePWWS() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            sendOTP().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                alertSuccess(response.message, false)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    /**
     * Same request as resendOTP: getOTP with the stored user's id. The !! throws when no user is
     * stored.
     */
    private fun sendOTP(): Observable<CommonModel> {
        val currentLoggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
        return APIServices().getApiInterface().getOTP(currentLoggedInUser!!.id)
    }


    /**
     * Resend for sign_in_with_google; it requests the code by email through getSignUpOTP.
     */
    private fun callGetOTP() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            getotp().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                alertSuccess(response.message, false)
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong)),
                                this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    private fun getotp(): Observable<CommonModel> {
        return APIServices().getApiInterface().getSignUpOTP(email)
    }

    /**
     * Runs after the code is accepted in the Facebook login flow. On 200, social_signup is set to
     * 1 before loginUser saves the user, so the stored record carries that value.
     */
    private fun callSignInWithFaceBook() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            signInFacebook()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: SignUpModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                response.data.social_signup = 1
                                GarsanixApplication.loginUser(response.data, sharedPreferences, true)
                                GarsanixApplication.getPref()!!.edit().putBoolean("check_user_via_signup", true).apply()
                                startActivity(Intent(this@OTPVerificationActivity, HomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    private fun signInFacebook(): Observable<SignUpModel> {
        val apiService = APIServices()
        val params: HashMap<String, String> = HashMap()
        // Parses the Facebook JSON again. Name, image, id and phone come from it, while email uses
        // the field that onCreate set from the same payload.
        val facebookModelData = Gson().fromJson(facebookModel, FaceBookModel::class.java)

        params["first_name"] = facebookModelData.first_name
        params["last_name"] = facebookModelData.last_name
        params["profile_image"] = facebookModelData.profile_image
        params["email"] = email
        params["facebook_id"] = facebookModelData.fb_id
        params["device_type"] = "android"
        params["device_token"] = sharedPreferences.getString("device_token",
                GarsanixUtils.getFirebaseToken())!!
        params["country_code"] = facebookModelData.socialCountryCode
        params["phone"] = facebookModelData.socialPhoneNo
        // Country, state and currency come from cached currency data in the application
        // preferences; the !! throws if none is stored.
        val data = GarsanixApplication.getCurrencyData(GarsanixApplication.getPref())
        params.put("country", data!!.country)
        params.put("state", data.state)
        params.put("currency_code", data.currency_code)
        params.put("currency_symbol", data.currency_symbol)
        params.put("u_country_code", data.country_name_code)
        return apiService.getApiInterface().signInWithFacebook(params)
    }

    /**
     * Google counterpart of callSignInWithFaceBook with the same success handling, except that it
     * also calls finish() after starting HomeActivity.
     */
    private fun callSignInWithGoogle() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            GarsanixUtils.showProgressDialog(this@OTPVerificationActivity, true)
            signInGoogle()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: SignUpModel? ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                response.data.social_signup = 1
                                GarsanixApplication.loginUser(response.data, sharedPreferences, true)
                                GarsanixApplication.getPref()!!.edit().putBoolean("check_user_via_signup", true).apply()
                                startActivity(Intent(this@OTPVerificationActivity, HomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                                finish()
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                    ) { throwable: Throwable? ->
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                                getString(R.string.something_went_wrong))
                                , this@OTPVerificationActivity)
                    }
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@OTPVerificationActivity,
                    getString(R.string.err_network_response))
                    , this@OTPVerificationActivity)
        }
    }

    /**
     * Passes the Google fields as positional arguments, so their order must match the parameter
     * order declared for signInWithGoogle.
     */
    private fun signInGoogle(): Observable<SignUpModel> {
        val googleModelData = Gson().fromJson(googleModel, GoogleModel::class.java)
        val apiService = APIServices()
        var imageData = googleModelData.newprofileImage
        // equals(null, ignoreCase = true) is true only when newprofileImage is null. A null image
        // therefore becomes "", and any other value is sent unchanged.
        if(imageData.equals(null, true)) imageData = ""
        // Uses the same cached currency data as the Facebook path; the !! throws when none is
        // stored.
        val data = GarsanixApplication.getCurrencyData(GarsanixApplication.getPref())
        return apiService.getApiInterface().signInWithGoogle(googleModelData.first_name,
                googleModelData.last_name,
                email,
                "android",
                googleModelData.google_id,
                googleModelData.socialCountryCode,
                googleModelData.socialPhoneNo,
                imageData,
                sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!,
                data!!.country,
                data.state,
                data.currency_code,
                data.currency_symbol,
                data.country_name_code
        )

    }
}
