package com.garsanix.user.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.soloader.SoLoader
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.alertText
import com.garsanix.user.app
import com.garsanix.user.nextStarted
import com.garsanix.user.pickPhoto
import com.garsanix.user.pressOk
import com.garsanix.user.shown
import com.garsanix.user.startedScreen
import com.garsanix.user.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3, 5 and 6: sign up with an OTP, forgot password, the country code picker. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        /**
         * Puts SoLoader in test mode so it skips loading native libraries on the JVM.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @get:Rule val backend = TestBackend()
    private val server get() = backend.server

    @Test fun signUpWithAnOtpByTextMessage() {
        val login = launch<LoginActivity>(Intent(app(), LoginActivity::class.java))
        click(login, R.id.txt_sign_up)
        val signUp = launch<SignUpActivity>(nextStarted())
        type(signUp, R.id.et_first_name to "Cy", R.id.et_last_name to "Ortiz", R.id.et_email_id to "cy@example.com",
            R.id.et_country_code to "+1", R.id.et_mobile_no to "5125550142", R.id.et_password to "Secret#12",
            R.id.et_confirm_pass to "Secret#12")
        click(signUp, R.id.btn_sign_up)
        // The dialog shown after sign-up offers how to receive the code; its tv_text entry is
        // chosen here.
        shown(signUp)!!.findViewById<View>(R.id.tv_text).performClick()
        val otp = launch<OTPVerificationActivity>(nextStarted())
        // The OTP screen shows the country code and the number joined by a hyphen, the same key
        // under which the server records the code.
        assertEquals("+1-5125550142", text(otp, R.id.txt_email_id))
        // The code is sent after the screen opens, so the test waits until the server has recorded
        // one.
        waitFor { server.lastOtp("+1-5125550142") != null }
        type(otp, R.id.txt_pin_entry to server.lastOtp("+1-5125550142")!!)
        click(otp, R.id.btn_submit)
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        // A confirmed sign-up stores the new user as logged in, with is_verified set to "1".
        assertEquals(listOf("Cy", "cy@example.com", "1"), listOf(user.first_name, user.email, user.is_verified))
    }

    /** A chosen photo is uploaded to S3 before the OTP step; that upload can't be made here, so sign-up stops there. */
    @Test fun signUpWithAPhotoStopsWhenItsUploadFails() {
        val signUp = launch<SignUpActivity>(Intent(app(), SignUpActivity::class.java))
        // Grants the camera permission so that picking a photo can go ahead.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        signUp.pickPhoto(signUp.findViewById(R.id.txt_add_photo))
        type(signUp, R.id.et_first_name to "Cy", R.id.et_last_name to "Ortiz", R.id.et_email_id to "cy@example.com",
            R.id.et_country_code to "+1", R.id.et_mobile_no to "5125550142", R.id.et_password to "Secret#12",
            R.id.et_confirm_pass to "Secret#12")
        click(signUp, R.id.btn_sign_up)
        shown(signUp)!!.findViewById<View>(R.id.tv_email).performClick()
        assertEquals("Image upload error", alertText(signUp))
        // No screen may start after the failed upload, the OTP screen included.
        assertNull(startedScreen())
    }

    @Test fun forgotPasswordByPhoneThenLogInWithTheNewOne() {
        // Creates the account whose default phone number, 5125550199, is typed into the reset form
        // below.
        backend.signUp()
        val login = launch<LoginActivity>(Intent(app(), LoginActivity::class.java))
        click(login, R.id.txt_forgot_password)
        shown(login)!!.findViewById<View>(R.id.tv_text).performClick()
        val forgot = launch<ForgotPassPhoneActivity>(nextStarted())
        type(forgot, R.id.et_country_code to "+1", R.id.et_mobile_no to "5125550199")
        click(forgot, R.id.btn_submit)
        assertEquals("OTP sent to your mobile number", alertText(forgot))
        pressOk(forgot)
        val otp = launch<OTPVerificationActivity>(nextStarted())
        type(otp, R.id.txt_pin_entry to server.lastOtp("+1-5125550199")!!)
        click(otp, R.id.btn_submit)
        val change = launch<ChangePasswordActivity>(nextStarted())
        type(change, R.id.et_new_pass to "Better#22", R.id.et_confirm_pass to "Better#22")
        click(change, R.id.bt_change_pw)
        assertEquals("Your password has been changed, please log in", alertText(change))
        pressOk(change)
        // After the change the app returns to the login screen instead of logging the user in.
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(GarsanixApplication.isLogin())
        val logIn = hashMapOf("email" to "ann@example.com", "password" to "Better#22", "device_type" to "android",
            "device_token" to "t")
        // Logging in through the API with the new password confirms the server stored it.
        assertEquals(200, backend.api().login(logIn).blockingFirst().status)
    }

    @Test fun countryCodePickerSearchesAndReturnsTheCode() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        click(signUp, R.id.et_country_code)
        // The picker is started for a result, so the request intent is kept in order to answer it.
        val asked = shadowOf(signUp).nextStartedActivityForResult
        val picker = launch<CountryCodeActivity>(asked.intent)
        // The search text "mexi" narrows the list to one country.
        type(picker, R.id.et_search_text to "mexi")
        val list = picker.findViewById<RecyclerView>(R.id.rv_country_code_list)
        list.measure(0, 0)
        // The list is measured and laid out so that it creates row views, which
        // findViewHolderForAdapterPosition needs.
        list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Mexico", row.findViewById<TextView>(R.id.txt_country_name).text.toString())
        row.performClick()
        // Clicking a row finishes the picker with RESULT_OK and the chosen code.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Robolectric does not pass the result back on its own, so the test delivers the picker's
        // result intent to the sign-up screen.
        shadowOf(signUp).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // The returned code for Mexico, "+52", is written into the country code field.
        assertEquals("+52", text(signUp, R.id.et_country_code))
    }
}
