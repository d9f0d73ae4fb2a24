package com.garsanix.user

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.activities.LoginActivity
import com.garsanix.user.activities.OTPEmailTextVerificationActivity
import com.garsanix.user.activities.PrivacyPolicyActivity
import com.garsanix.user.activities.SignUpActivity
import com.garsanix.user.database_handler.AppDatabase
import com.garsanix.user.database_handler.DBLanguageSync
import com.garsanix.user.database_handler.LanguageEntity
import com.garsanix.user.fragments.AboutUsFragment
import com.garsanix.user.fragments.ChangePasswordFragment
import com.garsanix.user.fragments.SettingFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 21: settings switches, the language, change of password, the static pages and logout. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    companion object {
        /**
         * Puts SoLoader in test mode once for the whole class, so code that asks it for native
         * libraries does not try to load them on the JVM.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * Before each test this rule starts the server, sets the garsanix.base_url property to it and
     * clears EventBus's default instance; after each test it stops the server.
     */
    @get:Rule val backend = TestBackend()
    private val server get() = backend.server
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Fires a drawer menu item by its id without opening the drawer, which runs the same selection
     * handling as a tap; 0 means no extra flags.
     */
    private fun HomeActivity.drawer(item: Int) = findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)

    /**
     * Callers must call backend.loggedIn first, because HomeActivity is built and set up with
     * whatever user is stored at that moment.
     */
    private fun openSettings(): Pair<HomeActivity, View> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.drawer(R.id.nav_settings)
        // Returns the activity together with the settings fragment's root view, so callers can
        // both click settings rows and watch for later fragments.
        return home to await { home.shown<SettingFragment>() }.requireView()
    }

    @Test fun spanishUsesTheStoredTranslationsAndASwitchReachesTheServer() {
        val me = backend.loggedIn()
        // What LangTranService stores for each text of sp_local_strings once AWS Translate answers.
        val db = AppDatabase.getAppDatabase(app)
        val spanish = mapOf(app.getString(R.string.change_pass) to "Cambiar contraseña", app.getString(R.string.my_profile) to "Mi perfil")
        // A row is stored only for a text that is both listed in sp_local_strings and present in
        // the map, so at most these two strings have translations.
        for (text in app.resources.getStringArray(R.array.sp_local_strings)) spanish[text]?.let { DBLanguageSync.insertData(db, LanguageEntity(text, it)) }
        // The controller is kept rather than its activity, and get() is called again after each
        // step instead of holding one instance.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.get().drawer(R.id.nav_settings)
        await { home.get().shown<SettingFragment>() }.requireView().findViewById<View>(R.id.rb_spanish).performClick()

        // HomeActivity is recreated in Spanish, with the settings screen restored on top.
        val settings = await { home.get().shown<SettingFragment>()?.requireView()?.takeIf { it.text(R.id.txt_change_pass) == "Cambiar contraseña" } }
        assertEquals("español", settings.text(R.id.rb_spanish))
        // The drawer title comes from the second stored row, which shows that the translations
        // reach the navigation menu as well as the fragment.
        assertEquals("Mi perfil", home.get().findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_my_profile).title)
        assertEquals("es", GarsanixApplication.selectedLang)

        // Toggling the switch sends the setting at once, with no save button.
        settings.findViewById<CompoundButton>(R.id.switch_auto_start).performClick()
        assertEquals("Settings updated successfully", alertText())
        // The value is checked twice: the server's record for this user and the copy kept in the
        // app's stored logged-in user must both read "yes".
        assertEquals("yes", server.users[me.id]!!.settings["auto_start_task"])
        assertEquals("yes", GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).usersetting.auto_start_task)
    }

    @Test fun aNewPasswordIsSetAfterTheEmailOtp() {
        backend.loggedIn()
        val (home, settings) = openSettings()
        settings.findViewById<View>(R.id.txt_change_pass).performClick()
        val form = await { home.shown<ChangePasswordFragment>() }.requireView()
        form.findViewById<EditText>(R.id.et_new_pass).setText("Garden#2024")
        form.findViewById<EditText>(R.id.et_confirm_pass).setText("Garden#2024")
        form.findViewById<View>(R.id.bt_change_pw).performClick()
        // The latest dialog offers a way to receive the code, and its email entry is chosen here.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_email).performClick()

        // The intent is kept so that the OTP screen's result can be handed back to HomeActivity
        // further down.
        val otpIntent = nextStarted(OTPEmailTextVerificationActivity::class.java)
        val otp = Robolectric.buildActivity(OTPEmailTextVerificationActivity::class.java, otpIntent).setup().get()
        // Dismisses the alert the OTP screen shows when it opens, before the code is typed.
        pressOk()
        // The code is read from the server's record of the last OTP sent to that address, so the
        // test never has to guess it.
        otp.findViewById<EditText>(R.id.txt_pin_entry).setText(server.lastOtp("ann@example.com"))
        otp.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals("Your password has been changed", alertText())
        pressOk()
        waitFor { otp.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(otp).resultCode)
        // Robolectric does not pass results between activities, so the test delivers the OTP
        // screen's result and data to HomeActivity by hand.
        shadowOf(home).receiveResult(otpIntent, Activity.RESULT_OK, shadowOf(otp).resultIntent)
        // The password form should close only after HomeActivity has received that result.
        waitFor { home.shown<ChangePasswordFragment>() == null }

        val login = hashMapOf("email" to "ann@example.com", "password" to "Garden#2024", "device_type" to "android", "device_token" to "t")
        // Logging in through the API with the new password shows that the server itself stored it,
        // not just that the app said so.
        assertEquals(200, backend.api().login(login).blockingFirst().status)
    }

    /** The rules of a new password, checked in order before any OTP is asked for. */
    @Test fun changePasswordChecksTheNewPassword() {
        backend.loggedIn()
        val (home, settings) = openSettings()
        settings.findViewById<View>(R.id.txt_change_pass).performClick()
        val form = await { home.shown<ChangePasswordFragment>() }.requireView()
        // Each case expects the first rule the pair breaks: an empty new password; one that
        // differs from the accepted value only by a lowercase first letter; a shorter one; an
        // empty confirmation; and a confirmation that does not match.
        val cases = listOf(
            Triple("", "", R.string.val_enter_new_password),
            Triple("garden#2024", "garden#2024", R.string.valid_regrex_password),
            Triple("Garden#", "Garden#", R.string.valid_regrex_password),
            Triple("Garden#2024", "", R.string.val_enter_confirm_password),
            Triple("Garden#2024", "Garden#2025", R.string.val_password_not_match))
        for ((password, confirm, error) in cases) {
            form.findViewById<EditText>(R.id.et_new_pass).setText(password)
            form.findViewById<EditText>(R.id.et_confirm_pass).setText(confirm)
            form.findViewById<View>(R.id.bt_change_pw).performClick()
            assertEquals(app.getString(error), alertText())
            // Each alert is dismissed before the next case runs, so alertText always reads that
            // case's own message.
            pressOk()
        }
        // None of the five cases may start the OTP screen.
        assertNull(startedScreen { it.component?.className == OTPEmailTextVerificationActivity::class.java.name })
    }

    @Test fun staticPagesComeFromTheServerAndLogoutEndsTheSession() {
        val me = backend.loggedIn()
        val (home, settings) = openSettings()
        settings.findViewById<View>(R.id.ll_about_garsanix).performClick()
        val about = await { home.shown<AboutUsFragment>() }.requireView()
        // The title arrives from the server's page answer, not from resources, so the test waits
        // for it.
        waitFor { about.text(R.id.toolbar_title) == "About us" }

        // The terms link of the sign-up screen opens PrivacyPolicyActivity.
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        signUp.findViewById<View>(R.id.txt_terms).performClick()
        // The click only records a started intent, so that intent is used to build
        // PrivacyPolicyActivity.
        val terms = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, nextStarted(PrivacyPolicyActivity::class.java)).setup().get()
        waitFor { terms.findViewById<TextView>(R.id.common_toolbar_title).text == "Terms for customers" }

        home.drawer(R.id.nav_logout)
        nextStarted(LoginActivity::class.java)
        // Logout must clear the user's token on the server as well as end the local session.
        assertEquals("", server.users[me.id]!!.token)
        assertFalse(GarsanixApplication.isLogin())
    }

    /** A page's text reaches the web view as UTF-8 text, and a page left before it arrives is dropped. */
    @Test fun aPageIsShownAsUtf8AndOneLeftBeforeItArrivesIsDropped() {
        backend.loggedIn()
        // The text mixes non-ASCII letters with '#' and '%', which data-URL loading handles
        // specially, so an exact match shows the page reached the web view unchanged.
        val text = "<p>¿Cómo pago? #1 at 100%</p>"
        // Replaces the server's getpage route for this test only; auth = false lets it answer
        // without a user token.
        server.route("POST", "getpage", auth = false) { server.ok("Page found", linkedMapOf("description" to text, "title" to "FAQs")) }
        val (home, settings) = openSettings()
        settings.findViewById<View>(R.id.txt_faq).performClick()
        val page = await { home.shown<AboutUsFragment>() }.requireView()
        waitFor { page.text(R.id.toolbar_title) == "FAQs" }
        assertEquals(text, shadowOf(page.findViewById<WebView>(R.id.webview_data)).lastLoadDataWithBaseURL?.data)

        // Closes the first page, so the second visit starts from the settings screen again.
        home.supportFragmentManager.popBackStackImmediate()
        // From here every getpage answer waits until the latch is released.
        val loading = backend.hold("getpage")
        settings.findViewById<View>(R.id.txt_faq).performClick()
        await { home.shown<AboutUsFragment>() }
        // The page is left while its answer is still held, so that answer arrives with no page on
        // screen.
        home.supportFragmentManager.popBackStackImmediate()
        // release fails the test if RxJava had an error it could hand to no one once the held
        // answer lets go.
        backend.release(loading)
    }
}
