/*
 * Drives the app's sign-in screens end to end under Robolectric against the TestBackend rule's
 * server, from the splash screen through password, Facebook, Google and fingerprint login. Each
 * test builds a real activity with launch, fills and clicks its views with the file-level type and
 * click helpers, then checks the next started Intent and the user the app saved in
 * GarsanixApplication.pref. Social and sensor input goes in at the activity's own entry points:
 * displayUserInfo, callOnActivityResult and the shadow fingerprint manager that enrolFinger
 * returns. fingerprintUser is called before the screen under test is launched, so the stored user
 * already carries the fingerprint setting when that screen reads it.
 */
package com.garsanix.user.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.soloader.SoLoader
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.app
import com.garsanix.user.fragments.EditProfileFragment
import com.garsanix.user.nextStarted
import com.garsanix.user.shown
import com.garsanix.user.waitFor
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import retrofit2.HttpException

/** Jobs 1, 2, 4 and 7: start, log in, Facebook and Google login, fingerprint login and verification. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * A JUnit rule on a field of the test instance, so each test gets its own backend; its server
     * holds the users and OTPs that the tests inspect.
     */
    @get:Rule val backend = TestBackend()

    @Test fun firstStartShowsTheLoginScreenAfterTheSplash() {
        // setup() takes the splash activity through create, start, resume and visible; the Intent
        // it starts is passed straight to launch, which also checks that it targets LoginActivity.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = launch<LoginActivity>(nextStarted())
        assertEquals(login.getString(R.string.sign_in), text(login, R.id.btn_sign_in))
    }

    @Test fun logInWithEmailAndPassword() {
        backend.signUp()
        val login = launch<LoginActivity>(Intent(app(), LoginActivity::class.java))
        type(login, R.id.et_email_id to "ann@example.com", R.id.et_password to "secret1")
        click(login, R.id.btn_sign_in)
        // Success shows in two places: the Intent the login screen starts next, and the last name
        // the app saved from the server's profile answer.
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("Lee", GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).last_name)
    }

    /** A token the server no longer knows gets 401: the app ends the session and opens the login screen. */
    @Test fun staleTokenGets401AndTheAppLogsOut() {
        backend.loggedIn()
        // The logout call succeeds with status 200, and the following profile call with the same
        // token gets 401.
        assertEquals(200, backend.api().logout().blockingFirst().status)
        assertEquals(401, assertThrows(HttpException::class.java) { backend.api().getProfile().blockingFirst() }.code())
        // Ending the session is checked in two parts: isLogin turns false, and a LoginActivity
        // Intent carrying "logout" under "intent_key" is started.
        assertFalse(GarsanixApplication.isLogin())
        val login = nextStarted()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("logout", login.getStringExtra("intent_key"))
    }

    /** LoginActivity's Facebook callback hands it the Graph API's "me" answer; a new user gives a phone and verifies it by text. */
    @Test fun facebookLoginOfANewUser() {
        val login = launch<LoginActivity>(Intent(app(), LoginActivity::class.java))
        // The Graph API answer is built by hand, and its picture URL points at the test server's
        // baseUrl.
        val me = JSONObject("""{"id":"fb-31","first_name":"Dee","last_name":"Mora","email":"dee@example.com",
            "picture":{"data":{"url":"${backend.server.baseUrl}files/dee.png"}}}""")
        login.displayUserInfo(me)
        waitFor { shown(login)?.findViewById<View>(R.id.txt_social_signup) != null }
        // The country picker's result goes straight to onActivityResult under the activity's own
        // successGetCountryCode request code, with "1" as the chosen code.
        shadowOf(login).callOnActivityResult(login.successGetCountryCode, Activity.RESULT_OK,
            Intent().putExtra("send_country_code", "1"))
        val social = shown(login)!!
        social.findViewById<TextView>(R.id.et_mobile_no).text = "5125550177"
        social.findViewById<View>(R.id.txt_social_signup).performClick()
        // After the phone is submitted, the test waits for the next dialog, which has tv_text, and
        // clicks it to move on to OTP verification.
        waitFor { shown(login)?.findViewById<View>(R.id.tv_text) != null }
        shown(login)!!.findViewById<View>(R.id.tv_text).performClick()
        val otp = launch<OTPVerificationActivity>(nextStarted())
        // The OTP screen shows the number as "+", the country code, a dash and the phone; the last
        // assertion shows the server stores it without the "+".
        assertEquals("+1-5125550177", text(otp, R.id.txt_email_id))
        enterOtp(otp, "+1-5125550177")
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        // Pairing the two fields checks the Facebook id and a social_signup flag of 1 in one
        // assertion.
        assertEquals("fb-31" to 1, user.facebook_id to user.social_signup)
        assertEquals("1-5125550177", backend.server.users.values.single().mobile)
    }

    /** Google's sign-in screen hands back the account; an account with that email signs straight in. */
    @Test fun googleLoginOfAKnownEmail() {
        backend.signUp("gus@example.com")
        val login = launch<LoginActivity>(Intent(app(), LoginActivity::class.java))
        // GoogleSignInAccount.zaa builds the account from JSON; its email matches the one signed
        // up above, which is what sends the app straight home.
        val account = GoogleSignInAccount.zaa("""{"id":"g-77","email":"gus@example.com","displayName":"Gus Park",
            "expirationTime":"4102444800","obfuscatedIdentifier":"g-77","grantedScopes":[]}""")
        // 101 is the request code the activity treats as Google sign-in, and the account travels
        // under the "googleSignInAccount" extra.
        shadowOf(login).callOnActivityResult(101, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        assertEquals("g-77" to 1, user.google_id to user.social_signup)
    }

    /** A user who logged off with fingerprint on gets back in with a touch. */
    @Test fun fingerprintLogin() {
        val sensor = fingerprintUser()
        // With is_log_off set, the stored user stays but counts as logged off, and the login
        // screen then prefills the email and offers the fingerprint prompt.
        GarsanixApplication.pref.edit().putBoolean("is_log_off", true).apply()
        val login = launch<LoginActivity>(Intent(app(), LoginActivity::class.java))
        assertEquals("ann@example.com", text(login, R.id.et_email_id))
        // The sensor shadow can only answer an authentication request that is already in progress,
        // so the test waits until the FingerprintDialog fragment is resumed.
        waitFor { login.supportFragmentManager.findFragmentByTag("FingerprintDialog")?.isResumed == true }
        sensor.authenticationSucceeds()
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        // A recognised touch also clears the log-off state.
        assertFalse(GarsanixApplication.isLogoff())
    }

    /** Editing the profile asks for the fingerprint first. */
    @Test fun fingerprintVerificationOpensProfileEditing() {
        val sensor = fingerprintUser()
        val home = launch<HomeActivity>(Intent(app(), HomeActivity::class.java))
        // The drawer item is fired through its menu, as a tap on it would be, to reach the profile
        // screen.
        home.findViewById<NavigationView>(R.id.nav_view).menu
            .performIdentifierAction(R.id.nav_my_profile, 0)
        waitFor { home.findViewById<View>(R.id.btn_edit_profile) != null }
        click(home, R.id.btn_edit_profile)
        waitFor { home.supportFragmentManager.findFragmentByTag("FingerprintDialog")?.isResumed == true }
        sensor.authenticationSucceeds()
        // Passing the fingerprint check puts EditProfileFragment into frameContainer, and the test
        // ends once it is there.
        waitFor { home.supportFragmentManager.findFragmentById(R.id.frameContainer) is EditProfileFragment }
    }

    /**
     * Logs a user in on the backend and turns on their fingerprint setting. It saves them again
     * with loginUser so the app's stored copy carries the setting, then enrols a finger and
     * returns the sensor shadow.
     */
    private fun fingerprintUser(): ShadowFingerprintManager {
        val user = backend.loggedIn()
        user.usersetting.fingerprint_facial_setting = app().getString(R.string.yes)
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
        return enrolFinger()
    }

    /**
     * Waits until the server has issued an OTP under who, which may be a phone or an email key,
     * then types that code and submits it; who must be the exact key the server filed it under.
     */
    private fun enterOtp(otp: OTPVerificationActivity, who: String) {
        waitFor { backend.server.lastOtp(who) != null }
        type(otp, R.id.txt_pin_entry to backend.server.lastOtp(who)!!)
        click(otp, R.id.btn_submit)
    }
}

/**
 * Checks that the Intent targets T before building the activity from it, so a test fails here if
 * the previous screen opened a different activity.
 */
internal inline fun <reified T : AppCompatActivity> launch(intent: Intent): T {
    assertEquals(T::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

internal fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

internal fun type(activity: Activity, vararg fields: Pair<Int, String>) =
    fields.forEach { (id, value) -> activity.findViewById<TextView>(id).text = value }

/**
 * performClick returns true only when a click listener ran, so the assertion fails on a view that
 * ignores clicks.
 */
internal fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

/** A fingerprint sensor with one enrolled finger. */
internal fun enrolFinger() = app().let {
    // Declares the fingerprint feature in the package manager and gives the FingerprintManager
    // shadow detected hardware and one enrolled finger; apply returns that shadow, on which tests
    // later call authenticationSucceeds or authenticationFails.
    shadowOf(it.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
    Shadow.extract<ShadowFingerprintManager>(it.getSystemService(FingerprintManager::class.java)).apply {
        setIsHardwareDetected(true)
        setDefaultFingerprints(1)
    }
}
