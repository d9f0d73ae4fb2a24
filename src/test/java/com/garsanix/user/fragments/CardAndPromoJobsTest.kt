/*
 * Drives the card and promo screens inside HomeActivity against the TestBackend server. The
 * ServiceScreens helpers open drawer items, find the top fragment, wait with until and read the
 * last alert. The card flow goes from Settings to the payment method and a password dialog, then
 * to PaymentMethodFragment, which shows the server's saved card masked and locked until reset. The
 * promo flow applies codes from PromoDiscountFragment and checks both the stored user and the
 * server. backend.hold and release delay one named endpoint's answer so a screen can be left
 * before it arrives, and closeScreens closes all home screens after each test.
 */
package com.garsanix.user.fragments

import android.widget.EditText
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.HomeScreens
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.fragments.ServiceScreens.click
import com.garsanix.user.fragments.ServiceScreens.dialogWith
import com.garsanix.user.fragments.ServiceScreens.drawer
import com.garsanix.user.fragments.ServiceScreens.home
import com.garsanix.user.fragments.ServiceScreens.lastAlert
import com.garsanix.user.fragments.ServiceScreens.savedCard
import com.garsanix.user.fragments.ServiceScreens.shown
import com.garsanix.user.fragments.ServiceScreens.text
import com.garsanix.user.fragments.ServiceScreens.top
import com.garsanix.user.fragments.ServiceScreens.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 16: the saved card behind the password check (Settings), and a promo code (drawer). */
@RunWith(RobolectricTestRunner::class)
class CardAndPromoJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @get:Rule val backend = TestBackend()
    @After fun closeScreens() = HomeScreens.closeAll()
    /**
     * These are getters, so each read goes to the current rule's server and the running
     * application.
     */
    private val server get() = backend.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun theSavedCardShowsAfterThePasswordAndANewOneIsRefusedOffline() {
        val user = backend.loggedIn()
        // Gives the logged-in user a saved card on the server; its last four digits, 4242, are
        // what the card screen later masks.
        savedCard(server, backend.api(), user)
        val home = home()
        drawer(home, R.id.nav_settings)
        click(top<SettingFragment>(home), R.id.txt_payment_method)
        // Payment details sit behind a password dialog, which the test finds by its
        // et_current_pass field and confirms with the user's password.
        val verify = dialogWith(R.id.et_current_pass)!!
        verify.findViewById<EditText>(R.id.et_current_pass).setText("secret1")
        verify.findViewById<TextView>(R.id.txt_verification).performClick()

        val card = top<PaymentMethodFragment>(home)
        // The card loads asynchronously, so until polls for the masked number; a loaded card shows
        // only its last four digits, and its field cannot be edited.
        until("the saved card") { text(card, R.id.et_card_number) == "XXXX-XXXX-XXXX-4242" }
        assertEquals("12/30", text(card, R.id.et_expire_date))
        assertFalse(card.requireView().findViewById<EditText>(R.id.et_card_number).isEnabled)

        // Reset clears the fields and unlocks them for a new card.
        click(card, R.id.bt_reset_card_detail)
        assertTrue(card.requireView().findViewById<EditText>(R.id.et_card_number).isEnabled)
        assertEquals("", text(card, R.id.et_card_number))
        card.requireView().findViewById<EditText>(R.id.et_card_number).setText("4000056655665556")
        card.requireView().findViewById<EditText>(R.id.et_expire_date).setText("11/31")
        card.requireView().findViewById<EditText>(R.id.et_cvv).setText("321")
        click(card, R.id.bt_save_payment)
        // The new details are refused with invalid_card_details, and the server's card still ends
        // in 4242, so the refusal changed nothing stored.
        until("Stripe's answer") { lastAlert() == app.getString(R.string.invalid_card_details) }
        assertEquals("4242", server.users.values.single().card!!.last4)
    }

    @Test fun aValidPromoCodeIsAppliedToTheAccount() {
        backend.loggedIn()
        val home = home()
        drawer(home, R.id.nav_promo_notification)
        val promo = top<PromoDiscountFragment>(home)
        assertFalse(shown(promo, R.id.ll_hide_promo_detail))
        val code = promo.requireView().findViewById<EditText>(R.id.et_promo_code)

        // An empty code is refused on the device, so the alert is there without waiting.
        click(promo, R.id.btn_apply_promo_code)
        assertEquals(app.getString(R.string.val_enter_promo_code), lastAlert())
        code.setText("spring19")
        click(promo, R.id.btn_apply_promo_code)
        // This code goes to the server and is refused, and the details panel stays hidden.
        until("the refusal") { lastAlert() == "Invalid promo code" }
        assertFalse(shown(promo, R.id.ll_hide_promo_detail))

        code.setText("welcome10")
        click(promo, R.id.btn_apply_promo_code)
        // A valid code opens the details panel with the discount text and the validity dates.
        until("the promo details") { shown(promo, R.id.ll_hide_promo_detail) }
        assertEquals("10% off the service charge of your first booking", text(promo, R.id.txt_promo_code_percentage))
        assertEquals(listOf("Jan 01, 2024", "Dec 31, 2035"), listOf(text(promo, R.id.txt_promo_start_date), text(promo, R.id.txt_promo_end_date)))
        val stored = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        // The typed "welcome10" is stored upper-cased as "WELCOME10" with id 1, both in the
        // device's user and on the server.
        assertEquals("WELCOME10" to 1, stored.promocode to stored.promocode_id)
        assertEquals("WELCOME10", server.users.values.single().promo!!.promocode)
    }

    /** The promo or the card screen left while its request is in flight: the late answer is dropped. */
    @Test fun answersArrivingAfterThePromoOrCardScreenIsLeftAreDropped() {
        savedCard(server, backend.api(), backend.loggedIn())
        val home = home()
        drawer(home, R.id.nav_promo_notification)
        val promo = top<PromoDiscountFragment>(home)
        // The promo answer is held, and the test leaves for Settings before releasing it, so the
        // answer arrives after the promo screen is gone.
        val applying = backend.hold("addpromocodeforuser")
        promo.requireView().findViewById<EditText>(R.id.et_promo_code).setText("welcome10")
        click(promo, R.id.btn_apply_promo_code)
        drawer(home, R.id.nav_settings)
        backend.release(applying)

        click(top<SettingFragment>(home), R.id.txt_payment_method)
        val verify = dialogWith(R.id.et_current_pass)!!
        verify.findViewById<EditText>(R.id.et_current_pass).setText("secret1")
        // The card details request is held the same way, and the card screen is popped from the
        // back stack before its answer is let through.
        val loading = backend.hold("getccdetail")
        verify.findViewById<TextView>(R.id.txt_verification).performClick()
        val card = top<PaymentMethodFragment>(home)
        card.requireView().findViewById<EditText>(R.id.et_expire_date).setText("1/")
        home.supportFragmentManager.popBackStackImmediate()
        // No assertion follows, so the test passes as long as nothing throws when the late answers
        // are released.
        backend.release(loading)
    }
}
