/*
 * Runs sign-up from form to OTP screen. The sign-up button validates the form, opens the OTP
 * method dialog, optionally uploads the photo and then calls startOTPVerification. imagePath and
 * userImageName carry state between these steps. onActivityResult sets imagePath from a camera
 * shot or a gallery pick, and uploadWithTransferUtility sets userImageName, which
 * startOTPVerification reads to build the photo url, so the upload has to complete first. The
 * country code comes back from CountryCodeActivity through onActivityResult.
 */
package com.garsanix.user.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.google.gson.Gson
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.base.AsteriskPasswordTransformationMethod
import com.garsanix.user.customDialogs.OTPSelectorDialog
import com.garsanix.user.models.SignUpModelDataForParsing
import com.garsanix.user.utils.AppConstants
import com.garsanix.user.utils.EasyPermissions
import com.garsanix.user.utils.GarsanixUtils
import com.garsanix.user.utils.MediaHelper
import com.garsanix.user.utils.PermissionDialog
import kotlinx.android.synthetic.main.activity_sign_up.*
import java.io.File
import java.util.regex.Pattern

/**
 * Collects the new account's details, photo and country code, lets the user pick email or text
 * message for the OTP, uploads the photo to S3 as EditProfileFragment does, and hands everything to
 * OTPVerificationActivity, which creates the account once the OTP is verified.
 */
class SignUpActivity : AppCompatActivity() {

    /**
     * This request code and pickImageCode are matched in onActivityResult.
     */
    private val successGetCountryCode = 12
    private val pickImageCode = 200
    /**
     * This stays empty until a photo is chosen. While it is empty, no upload happens and an empty
     * profile image is sent.
     */
    private var imagePath = ""
    /**
     * Set just before the upload starts and read in startOTPVerification to rebuild the object's
     * url.
     */
    private var userImageName = ""
    /**
     * The camera's target file from MediaHelper; onActivityResult checks that it exists.
     */
    private var tempFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        initViews()

        et_password.transformationMethod = AsteriskPasswordTransformationMethod()
        et_confirm_pass.transformationMethod = AsteriskPasswordTransformationMethod()

        // The picked code returns through onActivityResult under successGetCountryCode.
        et_country_code.setOnClickListener {
            startActivityForResult(Intent(applicationContext, CountryCodeActivity::class.java), successGetCountryCode)
        }
        // The photo and its label both go through the permission request before any picker opens.
        sdv_profile.setOnClickListener { checkPermission() }
        txt_add_photo.setOnClickListener { checkPermission() }
        txt_terms.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java)
                .putExtra("staticPageTitleKey", getString(R.string.terms_customer)))
        }
        btn_sign_up.setOnClickListener {
            GarsanixUtils.hideKeyboard(this, btn_sign_up)
            // The OTP dialog opens only when every check in isValidate passes.
            if (isValidate()) showOTPOptions()
        }
    }

    /**
     * Each label and hint is passed through GarsanixUtils.getString, keyed by its default resource
     * text.
     */
    private fun initViews() {
        common_toolbar_title.text = GarsanixUtils.getString(this, getString(R.string.sign_up))
        txt_add_photo.text = GarsanixUtils.getString(this, getString(R.string.add_photo))
        txt_first_name.text = GarsanixUtils.getString(this, getString(R.string.first_name))
        et_first_name.hint = GarsanixUtils.getString(this, getString(R.string.enter_first_name))
        txt_last_name.text = GarsanixUtils.getString(this, getString(R.string.last_name))
        et_last_name.hint = GarsanixUtils.getString(this, getString(R.string.enter_last_name))
        txt_email.text = GarsanixUtils.getString(this, getString(R.string.email))
        et_email_id.hint = GarsanixUtils.getString(this, getString(R.string.enter_email))
        txt_code.text = GarsanixUtils.getString(this, getString(R.string.code))
        et_country_code.hint = GarsanixUtils.getString(this, getString(R.string.code))
        txt_mobile.text = GarsanixUtils.getString(this, getString(R.string.Mobile))
        et_mobile_no.hint = GarsanixUtils.getString(this, getString(R.string.Mobile_no))
        txt_pass.text = GarsanixUtils.getString(this, getString(R.string.password))
        et_password.hint = GarsanixUtils.getString(this, getString(R.string.password))
        txt_confirm_pass.text = GarsanixUtils.getString(this, getString(R.string.confirm_pass))
        et_confirm_pass.hint = GarsanixUtils.getString(this, getString(R.string.enter_confirm_password))
        txt_terms.text = GarsanixUtils.getString(this, getString(R.string.terms_condition))
        btn_sign_up.text = GarsanixUtils.getString(this, getString(R.string.sign_up))
    }

    /** Checks run in form order and stop at the first failure, shown in a snackbar. */
    private fun isValidate(): Boolean {
        val message = when {
            et_first_name.text.toString().trim().isEmpty() -> R.string.val_enter_first_name
            et_last_name.text.toString().trim().isEmpty() -> R.string.val_enter_last_name
            et_email_id.text.toString().trim().isEmpty() -> R.string.val_enter_email
            !Patterns.EMAIL_ADDRESS.matcher(et_email_id.text.toString().trim()).matches() -> R.string.val_invalid_email
            // The country code is not trimmed, since it is filled in only by onActivityResult.
            et_country_code.text.toString().isEmpty() -> R.string.val_enter_country_code
            et_mobile_no.text.toString().trim().isEmpty() -> R.string.val_enter_mob_no
            // The length is counted after trimming. For example, "98765" has 5 characters, fewer
            // than 10, so it fails.
            et_mobile_no.text.toString().trim().length < 10 -> R.string.val_mob_no_length
            et_password.text.toString().isEmpty() -> R.string.val_enter_password
            // The password needs at least 8 characters, including one uppercase letter, one digit
            // and one of #_?!@$%^&*-. "Passw0rd!" passes. "password1!" fails because it has no
            // uppercase letter.
            !Pattern.compile("^(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[#_?!@\$%^&*-]).{8,}\$")
                .matcher(et_password.text.toString().trim()).matches() -> R.string.valid_regrex_password
            et_confirm_pass.text.toString().isEmpty() -> R.string.val_enter_confirm_password
            // This comparison, and the password extra sent later, use the untrimmed text.
            et_password.text.toString() != et_confirm_pass.text.toString() -> R.string.val_password_not_match
            else -> return true
        }
        // message holds the string resource of the first failing check.
        GarsanixUtils.showSnackBar(GarsanixUtils.getString(this, getString(message)), this)
        return false
    }

    private fun showOTPOptions() {
        val otpSelectorDialog = OTPSelectorDialog(this, this, getString(R.string.send_ver_code_to), false)
        otpSelectorDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(selectedItem: String) {
                // Any choice other than the Text_Message string maps to "email".
                val otpType = if (selectedItem == getString(R.string.Text_Message)) "phone" else "email"
                // A chosen photo is uploaded first, and OTP verification follows from the upload
                // listener. With no photo, it starts straight away.
                if (!TextUtils.isEmpty(imagePath)) uploadWithTransferUtility(otpType) else startOTPVerification(otpType)
            }
        })
        otpSelectorDialog.showDialog()
    }

    private fun startOTPVerification(otpType: String) {
        // The photo is sent as the S3 URL of the object uploadWithTransferUtility stored.
        val profileImage = if (TextUtils.isEmpty(imagePath)) "" else
            "https://s3." + AppConstants.AMAZON_REGION.getName() + ".amazonaws.com/garsanix1/" + "$userImageName.jpg"
        // This is the same "pref_user" file that GarsanixApplication.pref opens. The stored
        // device_token is used when present, and otherwise GarsanixUtils.getFirebaseToken().
        val sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // Before any currency data is stored, "{}" is parsed, so these fields are unset.
        val currencyData = GarsanixApplication.getCurrencyData(GarsanixApplication.getPref())
        // The arguments are positional and must keep the SignUpModelDataForParsing constructor's
        // order.
        val signUpModel = SignUpModelDataForParsing(
            et_first_name.text.toString().trim(),
            et_last_name.text.toString().trim(),
            et_email_id.text.toString().trim(),
            et_country_code.text.toString(),
            et_mobile_no.text.toString().trim(),
            profileImage,
            currencyData.country,
            currencyData.state,
            currencyData.currency_code,
            currencyData.currency_symbol,
            currencyData.country_name_code,
            "android",
            sharedPreferences.getString("device_token", GarsanixUtils.getFirebaseToken())!!
        )
        // The password goes as its own extra, not inside the model JSON.
        startActivity(Intent(this@SignUpActivity, OTPVerificationActivity::class.java)
            .putExtra("activity", "new_signup_activity")
            .putExtra("signup_model", Gson().toJson(signUpModel))
            .putExtra("password", et_password.text.toString())
            .putExtra("otp_type", otpType))
    }

    private fun uploadWithTransferUtility(otpType: String) {
        // The S3 client gets its credentials from this Cognito identity pool in
        // AppConstants.AMAZON_REGION.
        val credentialsProvider = CognitoCachingCredentialsProvider(
            this,
            "us-east-1:00000000-0000-0000-0000-000000000000", // Identity pool ID
            AppConstants.AMAZON_REGION // Region
        )
        val transferUtility = TransferUtility.builder().context(this).s3Client(AmazonS3Client(credentialsProvider)).build()
        // A name of "1234" stores the object under "1234.jpg" in the bucket, the same key that
        // startOTPVerification puts in the url.
        userImageName = System.currentTimeMillis().toString()
        val transferObserver = transferUtility.upload("garsanix1", userImageName + ".jpg", File(imagePath))

        GarsanixUtils.showProgressDialog(this, true)
        transferObserver.setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                // Only COMPLETED moves the flow on. The dialog is dismissed and the OTP screen
                // opens; every other state is ignored.
                if (TransferState.COMPLETED == state) {
                    GarsanixUtils.dismissProgressDialog()
                    startOTPVerification(otpType)
                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                // Upload progress is only logged.
                Log.d("SignUpActivity", "ID:$id bytesCurrent: $current bytesTotal: $total")
            }

            override fun onError(id: Int, ex: Exception) {
                // After an error the screen stays open, and tapping sign up again starts a new
                // upload with a new name.
                GarsanixUtils.dismissProgressDialog()
                GarsanixUtils.showSnackBar("Image upload error", this@SignUpActivity)
            }
        })
    }

    /**
     * The storage permission group and CAMERA are requested under request code 110. A grant opens
     * selectImage, a denial shows a snackbar, and a permanent denial offers the app settings
     * screen.
     */
    private fun checkPermission() {
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                selectImage()
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                GarsanixUtils.showSnackBar("Permission denied", this@SignUpActivity)
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                PermissionDialog(this@SignUpActivity, { _, _ -> GarsanixUtils.appDetailIntent(this@SignUpActivity) }, null,
                    GarsanixUtils.getString(this@SignUpActivity, getString(R.string.msg_permanent_denied_profile_permission_storage)),
                    getString(R.string.app_name))
            }
        }, GarsanixUtils.getString(this, getString(R.string.msg_allow_storage)), 110,
            Manifest.permission_group.STORAGE, Manifest.permission.CAMERA)
    }

    /**
     * The items are matched by index: 0 is the camera, 1 is the gallery, and 2 (cancel) only
     * dismisses the dialog.
     */
    private fun selectImage() {
        val items = arrayOf<CharSequence>(
            GarsanixUtils.getString(this, getString(R.string.lbl_take_image_with_camera)),
            GarsanixUtils.getString(this, getString(R.string.lbl_choose_photo)),
            GarsanixUtils.getString(this, getString(R.string.lbl_cancel)))
        AlertDialog.Builder(this, R.style.AlertDialogStyle)
            .setTitle(GarsanixUtils.getString(this, getString(R.string.lbl_select_option)))
            .setItems(items) { dialog, item ->
                when (item) {
                    // tempFile is assigned before the camera returns, so onActivityResult can find
                    // the file.
                    0 -> tempFile = MediaHelper(this).captureCamera(AppConstants.REQUEST_CAPTURE_IMAGE)
                    1 -> startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), pickImageCode)
                    else -> dialog.dismiss()
                }
            }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result changes nothing, so the previous photo and code remain.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // The returned code is formatted through R.string.plus_ before it is shown.
            successGetCountryCode -> et_country_code.setText(getString(R.string.plus_, data!!.getStringExtra("send_country_code")))
            AppConstants.REQUEST_CAPTURE_IMAGE -> if (tempFile?.exists() == true) setProfileImage(tempFile!!)
            // The picked image is copied to a file, which the S3 upload takes
            pickImageCode -> if (data?.data != null) {
                // Each pick writes a new temp file in cacheDir.
                val file = File.createTempFile("profile", ".jpg", cacheDir)
                // use closes both streams, even when the copy throws.
                contentResolver.openInputStream(data.data!!)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                setProfileImage(file)
            }
        }
    }

    private fun setProfileImage(file: File) {
        imagePath = file.absolutePath
        sdv_profile.setImageURI("file://" + imagePath)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions gets the result here so the callbacks passed in checkPermission can run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen, and super still handles the item.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
