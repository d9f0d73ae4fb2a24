/*
 * Collects a country calling code and a mobile number, validates them, and posts a forgot-password
 * request that asks for the OTP via SMS. onCreate wires the views and pre-fills the calling code
 * by matching the device country against a JSON asset list. The user can pick another code in
 * CountryCodeActivity, which comes back through onActivityResult. On submit, checkValidation gates
 * doForgotPassword, which runs the request on an IO thread and handles the reply on the main
 * thread. On success, a non-cancelable dialog's OK button opens OTPVerificationActivity with the
 * phone string built in forgotPassword and the otp_type received at launch.
 */
package com.garsanix.user.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.CountryCodeData
import com.garsanix.user.models.GetCountryCodeModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_forgot_password_phone.*
import java.util.ArrayList
import java.util.HashMap

class ForgotPassPhoneActivity : AppCompatActivity() {

    /**
     * Written in forgotPassword and read again in alertSuccess, so the OTP screen receives exactly
     * the number that was sent to the server.
     */
    private var phone = ""

    private var otpType = ""

    private var countryJsonList : MutableList<CountryCodeData> = ArrayList()

    /**
     * Request code for the CountryCodeActivity launch; onActivityResult only acts on results
     * carrying this value.
     */
    private var successGetCountryCode = 12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_phone)

        // The launching intent must carry an "otp_type" extra, since the non-null cast fails when
        // getStringExtra finds none.
        otpType = intent.getStringExtra("otp_type") as String

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(findViewById(R.id.toolbar))
        setNavigationHomeAsUp()
        common_toolbar_title.text = GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.reset_password))

        initView()

        btn_submit.setOnClickListener {
            GarsanixUtils.hideKeyboard(this@ForgotPassPhoneActivity, btn_submit)
            if (checkValidation()) {
                doForgotPassword()
            }
        }

        et_country_code.setOnClickListener {
            startActivityForResult(Intent(applicationContext, CountryCodeActivity::class.java), successGetCountryCode)
        }

        // set country code
        val country: String = GarsanixUtils.getUserCountry(this)
        // Uppercased before being compared with each item.code below.
        val countryCode = country.toUpperCase()
        val gson = Gson()
        val jsonFileString = GarsanixUtils.loadJSONFromAsset(this@ForgotPassPhoneActivity)
        // The full asset list is parsed again on every onCreate; only its data list is kept.
        countryJsonList = gson.fromJson(jsonFileString, GetCountryCodeModel::class.java).data as MutableList<CountryCodeData>

        if (!TextUtils.isEmpty(countryCode)) {
            // The loop does not stop at a match, so if several entries share a code the last one's
            // calling code stays in the field; with no match the field stays empty and
            // checkValidation blocks submit until a code is picked.
            for (item in countryJsonList) {
                if (item.code == countryCode) {
                    et_country_code.setText(getString(R.string.plus_, item.callingCode))
                }
            }
        }
    }

    private fun initView() {
        txt_otp_title.text = GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.please_enter_your_reg_phone_add_otp))
        txt_code.text = GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.code))
        et_country_code.hint = GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.code))
        txt_mobile.text = GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.Mobile))
        et_mobile_no.hint = GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.Mobile_no))
        btn_submit.text = GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.submit))
    }

    private fun checkValidation(): Boolean {
        // Checks run in order: missing code, then empty number, then a number shorter than 10
        // characters, so "98765" shows only the length message. Only length is checked, not
        // whether the characters are digits.
        if (et_country_code.text.toString().length == 0) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.val_enter_country_code)), this)
            return false
        } else if (et_mobile_no.text.toString().length == 0) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.val_enter_mob_no)), this)
            return false
        } else if (et_mobile_no.text.toString().length < 10) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.val_mob_no_length)), this)
            return false
        }
        return true
    }

    private fun doForgotPassword() {
        if (Connectivity.isConnected(this)) {

            // Every response and error branch below dismisses this dialog before showing its
            // message.
            GarsanixUtils.showProgressDialog(this@ForgotPassPhoneActivity, true)
            forgotPassword().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
                    if (result != null) {
                        // Only status 200 counts as success; any other status shows the server's
                        // message and keeps the user on this screen.
                        if (result.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            alertSuccess(result.message)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(result.message, this@ForgotPassPhoneActivity)
                        }
                    }
                }, { error ->
                    GarsanixUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.something_went_wrong)), this@ForgotPassPhoneActivity)
                })
        } else GarsanixUtils.showSnackBar(GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.err_network_response)), this@ForgotPassPhoneActivity)
    }

    private fun forgotPassword(): Observable<CommonModel> {
        // mobile no added with country code
        phone = et_country_code.text.toString() + "-" + et_mobile_no.text
        // The country sent comes from the stored currency data, not from the calling code the user
        // picked.
        val currencyData = GarsanixApplication.getCurrencyData(GarsanixApplication.getPref())
        val params = HashMap<String, String>()
        params["mobile_number"] = phone
        params["otp_via"] = "sms"
        params["country"] = currencyData.country
        return APIServices().apiInterface.forgetPassword(params)
    }

    private fun alertSuccess(message: String?) {
        val alertDialog: AlertDialog = AlertDialog.Builder(
            this@ForgotPassPhoneActivity, R.style.AlertDialogStyle
        ).create()
        alertDialog.setTitle(getString(R.string.garsanix))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        // OK dismisses the dialog and opens the OTP screen without finishing this activity, so
        // back navigation returns here.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GarsanixUtils.getString(this@ForgotPassPhoneActivity,getString(R.string.ok))) { dialog,
                                                                                              _ ->
            dialog.dismiss()
            startActivity(
                Intent(this@ForgotPassPhoneActivity, OTPVerificationActivity::class.java).putExtra(
                    "activity",
                    "OTP_FORGOT"
                ).putExtra("otp_type", otpType).putExtra("phone", phone)
            )
        }
        alertDialog.show()
    }

    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    /**
     * The home arrow finishes the activity, and the item is still passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            if (it.itemId == android.R.id.home) finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply to the country picker updates the field; a cancelled pick leaves
        // the previous code.
        if (requestCode == successGetCountryCode && resultCode == Activity.RESULT_OK) {
            // The picker is expected to return an intent holding "send_country_code"; both
            // non-null assertions fail otherwise.
            val code: String? = data!!.getStringExtra("send_country_code")
            Log.d("CountryCode", code!!)
            et_country_code.setText(getString(R.string.plus_, code))
        }
    }
}
