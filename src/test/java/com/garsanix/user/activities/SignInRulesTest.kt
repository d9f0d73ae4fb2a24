/*
 * Pins down the checks and branches behind sign-in: where the splash screen routes, the order in
 * which the login, sign-up, forgot-password and change-password forms reject input, how the OTP
 * screen treats short, wrong and resent codes, and when the fingerprint prompt appears. Most tests
 * share one shape: a local helper fills fields, clicks, reads the alert with alertText and
 * dismisses it with pressOk, so the next attempt starts with no dialog open. Expected texts come
 * from the app's string resources for checks made on the device, and from literal server messages
 * such as "Invalid OTP". State is shared through the TestBackend rule and
 * GarsanixApplication.pref, which tests change between steps to steer the next screen.
 */
package com.garsanix.user.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.alertText
import com.garsanix.user.app
import com.garsanix.user.nextStarted
import com.garsanix.user.pressOk
import com.garsanix.user.shown
import com.garsanix.user.startedScreen
import com.garsanix.user.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The input checks and branches the sign-in jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class SignInRulesTest {
    companion object {
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @get:Rule val backend = TestBackend()

    /**
     * Reads a string resource from the application, so expected texts follow the app's own
     * resources.
     */
    private fun string(id: Int) = app().getString(id)

    /** Verified users go home, unverified ones to the OTP screen, users who logged off to login. */
    @Test fun splashRoutesByLoginVerificationAndLogOff() {
        // Between the three splash runs the test changes only is_verified and the is_log_off flag
        // of this one user.
        val user = backend.loggedIn()
        // Each call builds a fresh SplashActivity and returns the Intent it starts, so one test
        // covers all three routes.
        fun splashOpens(): Intent {
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            return nextStarted()
        }
        assertEquals(HomeActivity::class.java.name, splashOpens().component!!.className)
        // A stored copy with is_verified "0" sends the splash to OTP verification, with
        // "signup_activity" as the activity extra.
        GarsanixApplication.loginUser(user.copy(is_verified = "0"), GarsanixApplication.pref, true)
        val otp = splashOpens()
        assertEquals(OTPVerificationActivity::class.java.name to "signup_activity",
            otp.component!!.className to otp.getStringExtra("activity"))
        // The verified user is stored again before is_log_off is set, so the route to login comes
        // from the log-off flag alone.
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
        GarsanixApplication.pref.edit().putBoolean("is_log_off", true).apply()
        assertEquals(LoginActivity::class.java.name, splashOpens().component!!.className)
    }

    @Test fun loginChecksTheFieldsThenThePassword() {
        backend.signUp()
        val login = launch<LoginActivity>(Intent(app(), LoginActivity::class.java))
        // Both fields are overwritten on each try, and the alert is dismissed before returning so
        // it cannot block the next click.
        fun tryLogIn(email: String, password: String): String {
            type(login, R.id.et_email_id to email, R.id.et_password to password)
            click(login, R.id.btn_sign_in)
            return alertText(login).also { pressOk(login) }
        }
        // The checks run in order: an empty email, then a malformed address, then an empty
        // password, all refused on the device; only the wrong password reaches the server, whose
        // message is shown as sent.
        assertEquals(string(R.string.val_enter_email), tryLogIn("", "secret1"))
        assertEquals(string(R.string.val_invalid_email), tryLogIn("ann@", "secret1"))
        assertEquals(string(R.string.val_enter_password), tryLogIn("ann@example.com", ""))
        assertEquals("Invalid email or password", tryLogIn("ann@example.com", "secret2"))
        assertFalse(GarsanixApplication.isLogin())
    }

    @Test fun signUpChecksStopAtTheFirstBadField() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // Every field is valid except the mobile number and the password, and the confirm field is
        // left empty; each fix below uncovers the next check, which shows the form stops at the
        // first failing rule.
        type(signUp, R.id.et_first_name to "Cy", R.id.et_last_name to "Ortiz", R.id.et_email_id to "cy@example.com",
            R.id.et_country_code to "+1", R.id.et_mobile_no to "512555", R.id.et_password to "secret12")
        fun submit(): String {
            click(signUp, R.id.btn_sign_up)
            return alertText(signUp).also { pressOk(signUp) }
        }
        // A six-digit number fails the length check before the password is looked at.
        assertEquals(string(R.string.val_mob_no_length), submit())
        type(signUp, R.id.et_mobile_no to "5125550142")
        // With a ten-digit number the password pattern is the next to fail; it is reported ahead
        // of the still-empty confirm field.
        assertEquals(string(R.string.valid_regrex_password), submit())
        type(signUp, R.id.et_password to "Secret#12", R.id.et_confirm_pass to "Secret#13")
        // A password that passes the pattern but differs from its confirmation in one digit gives
        // the mismatch message.
        assertEquals(string(R.string.val_password_not_match), submit())
    }

    /** Submit waits for six digits; a wrong code is refused; resend brings a new one that signs up by email. */
    @Test fun otpScreenRefusesAWrongCodeAndResends() {
        // The sign-up form travels as JSON in the "signup_model" extra, and the password goes in
        // its own extra.
        val form = """{"first_name":"Cy","last_name":"Ortiz","email":"cy@example.com","country_code":"+1",
            "phone":"5125550142","profile_image":"","country":"","state":"","currency_code":"","currency_symbol":"",
            "u_country_code":"","device_type":"android","device_token":"t"}"""
        val otp = launch<OTPVerificationActivity>(Intent(app(), OTPVerificationActivity::class.java)
            .putExtra("activity", "new_signup_activity").putExtra("signup_model", form)
            .putExtra("password", "Secret#12").putExtra("otp_type", "email"))
        // The screen sends an OTP by email as soon as it opens, so the first alert is already
        // waiting after launch.
        assertEquals("OTP sent to your email", alertText(otp))
        pressOk(otp)
        val first = backend.server.lastOtp("cy@example.com")!!
        type(otp, R.id.txt_pin_entry to "12345")
        // With five digits the submit button stays disabled; it waits for a full six-digit code.
        assertFalse(otp.findViewById<View>(R.id.btn_submit).isEnabled)
        // Picks whichever of 111111 and 222222 differs from the code the server issued, so the
        // entered code is wrong whatever value was issued.
        type(otp, R.id.txt_pin_entry to (if (first == "111111") "222222" else "111111"))
        click(otp, R.id.btn_submit)
        assertEquals("Invalid OTP", alertText(otp))
        pressOk(otp)
        // Resend asks the server for a new code; lastOtp then returns that latest code, which
        // completes the email sign-up and marks the user verified.
        click(otp, R.id.tv_resend_otp)
        assertEquals("OTP sent to your email", alertText(otp))
        pressOk(otp)
        type(otp, R.id.txt_pin_entry to backend.server.lastOtp("cy@example.com")!!)
        click(otp, R.id.btn_submit)
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(GarsanixApplication.isVerified)
    }

    /** Resending the OTP of a password change or of a Google sign-in keeps the screen open for the new code. */
    @Test fun resendKeepsTheOtpScreenOpenForTheNewCode() {
        val user = backend.loggedIn()
        // Each flow starts the OTP screen with the extras it needs: a new password for
        // change_password, and the account email for sign_in_with_google.
        for (flow in listOf(Intent().putExtra("activity", "change_password").putExtra("changepass_value", "Better#22"),
                Intent().putExtra("activity", "sign_in_with_google").putExtra("email", user.email))) {
            val otp = launch<OTPVerificationActivity>(flow.setClass(app(), OTPVerificationActivity::class.java))
            click(otp, R.id.tv_resend_otp)
            assertEquals("OTP sent to your email", alertText(otp))
            pressOk(otp)
            // Idling the main looper runs anything posted after OK, so a queued finish would show
            // up in isFinishing.
            ShadowLooper.idleMainLooper()
            assertFalse(otp.isFinishing)
        }
    }

    @Test fun forgotPasswordChecksTheEmailTheNewPasswordAndTheOtp() {
        backend.signUp()
        val forgot = Robolectric.buildActivity(ForgotPassActivity::class.java).setup().get()
        fun submit(email: String): String {
            type(forgot, R.id.et_email_id to email)
            click(forgot, R.id.btn_submit)
            return alertText(forgot).also { pressOk(forgot) }
        }
        // The first address fails the email format on the device; the second passes the format and
        // is refused by the server because no account has it.
        assertEquals(string(R.string.val_invalid_email), submit("nobody@"))
        assertEquals("No account found with this email", submit("nobody@example.com"))

        // The change screen is opened directly with "1" as the entered OTP, so the last try below,
        // which passes both local checks, is refused by the server with "Invalid OTP".
        val change = launch<ChangePasswordActivity>(Intent(app(), ChangePasswordActivity::class.java)
            .putExtra("otp_type", "email").putExtra("user_email", "ann@example.com").putExtra("user_entered_otp", "1"))
        fun change(password: String, confirm: String): String {
            type(change, R.id.et_new_pass to password, R.id.et_confirm_pass to confirm)
            click(change, R.id.bt_change_pw)
            return alertText(change).also { pressOk(change) }
        }
        // This pair differs from the later passing password only in the case of its first letter,
        // and fails the password pattern.
        assertEquals(string(R.string.valid_regrex_password), change("better#22", "better#22"))
        assertEquals(string(R.string.val_password_not_match), change("Better#22", "Better#23"))
        assertEquals("Invalid OTP", change("Better#22", "Better#22"))
    }

    /** A screen left while its request runs leaves the progress dialog to the next screen that makes one. */
    @Test fun theProgressDialogShowsAfterAScreenLeftWhileItsRequestRan() {
        backend.signUp()
        // left keeps its controller so the test can pause, stop and destroy that screen while its
        // request still waits on the server.
        val left = Robolectric.buildActivity(ForgotPassActivity::class.java).setup()
        val next = Robolectric.buildActivity(ForgotPassActivity::class.java).setup().get()
        synchronized(backend.server) {   // the server answers neither request yet
            type(left.get(), R.id.et_email_id to "ann@example.com")
            click(left.get(), R.id.btn_submit)
            left.pause().stop().destroy()
            type(next, R.id.et_email_id to "ann@example.com")
            click(next, R.id.btn_submit)
            // A non-null shown(next) means the second screen put up its own dialog even though the
            // destroyed screen's request never finished.
            assertNotNull(shown(next))
        }
        // Once the lock is released the server answers, and the second screen gets the normal
        // success alert.
        assertEquals("OTP sent to your email", alertText(next))
    }

    /** A finger not recognised keeps the prompt; cancel leaves the user on the login screen; no fingerprint setting, no prompt. */
    @Test fun fingerprintLoginNeedsARecognisedFingerAndTheSetting() {
        // The finger is enrolled and the user is logged off first, but the stored user has no
        // fingerprint setting yet, so the first login screen must not add the dialog.
        val sensor = enrolFinger()
        val user = backend.loggedIn()
        GarsanixApplication.pref.edit().putBoolean("is_log_off", true).apply()
        val plain = launch<LoginActivity>(Intent(app(), LoginActivity::class.java))
        assertNull(plain.supportFragmentManager.findFragmentByTag("FingerprintDialog"))

        // Turning the setting on and storing the user again is the only change before the second
        // login screen.
        user.usersetting.fingerprint_facial_setting = string(R.string.yes)
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
        val login = launch<LoginActivity>(Intent(app(), LoginActivity::class.java))
        waitFor { login.supportFragmentManager.findFragmentByTag("FingerprintDialog")?.isResumed == true }
        // A failed touch keeps the dialog open and shows the not-recognised text in
        // txt_fingerprint_status.
        sensor.authenticationFails()
        val prompt = shown(login)!!
        assertEquals(string(R.string.fingerprint_not_recognized),
            prompt.findViewById<TextView>(R.id.txt_fingerprint_status).text.toString())
        prompt.findViewById<View>(R.id.txt_fingerprint_cancel).performClick()
        waitFor { login.supportFragmentManager.findFragmentByTag("FingerprintDialog") == null }
        // After cancel no screen is started and the user stays logged off on the login form.
        assertNull(startedScreen())
        assertTrue(GarsanixApplication.isLogoff())
    }
}
