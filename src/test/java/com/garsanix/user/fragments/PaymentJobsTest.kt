/*
 * Drives the payment step of an ended service through the real screens against a fake backend.
 * Every test ends a service on the server, opens the home screen and reaches the payment summary
 * via summaryWithTip, which checks the charges and adds a tip of 5. Each test then takes one way
 * to pay: a new card that cannot reach Stripe, the saved card, or PayPal for a user whose country
 * is Mexico. The tests check what the server recorded afterwards, paid or not, rather than only
 * what the screens show.
 */
package com.garsanix.user.fragments

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.widget.EditText
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.HomeScreens
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.app
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.fragments.ServiceScreens.answerAlert
import com.garsanix.user.fragments.ServiceScreens.click
import com.garsanix.user.fragments.ServiceScreens.dialogWith
import com.garsanix.user.fragments.ServiceScreens.endedService
import com.garsanix.user.fragments.ServiceScreens.home
import com.garsanix.user.fragments.ServiceScreens.lastAlert
import com.garsanix.user.fragments.ServiceScreens.requestsTab
import com.garsanix.user.fragments.ServiceScreens.savedCard
import com.garsanix.user.fragments.ServiceScreens.tapRow
import com.garsanix.user.fragments.ServiceScreens.text
import com.garsanix.user.fragments.ServiceScreens.top
import com.garsanix.user.fragments.ServiceScreens.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: paying a finished service, its summary with a tip, by a new card (declined offline), the saved one or PayPal. */
@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    companion object {
        /**
         * SoLoader in test mode skips loading native libraries, which the JVM test run cannot
         * provide; it must run once before any screen is built.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * A fresh fake backend for each test, so server state such as requests and users never carries
     * over between tests.
     */
    @get:Rule val backend = TestBackend()
    /**
     * Screens left open would still be running when the next test starts, so they are all closed
     * after each test.
     */
    @After fun closeScreens() = HomeScreens.closeAll()
    private val server get() = backend.server

    /** My requests row of the ended service -> its payment summary, where a tip of 5 is added. */
    private fun summaryWithTip(home: HomeActivity): Dialog {
        // Tab 0 of My requests holds the ended service; tapping its row opens the running service,
        // and the summary dialog appears from there.
        tapRow(requestsTab(home, 0))
        top<AfterStartWorkFragment>(home)
        var summary: Dialog? = null
        // The dialog shows up asynchronously, so the loop waits for it and keeps a reference
        // through also, because the lookup may return null on earlier passes.
        until("the payment summary") { dialogWith(R.id.tv_final_amount).also { summary = it } != null }
        val dialog = summary!!
        fun shown(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        // The service charge of 44 plus the other charge of 10 (the 10.0 given to endedService)
        // gives 54.00 before any tip.
        assertEquals(listOf("$44.0", "$10.0", "$54.00"), listOf(shown(R.id.tv_service_charge), shown(R.id.tv_other_charge), shown(R.id.tv_final_amount)))
        dialog.findViewById<EditText>(R.id.et_tip).setText("5")
        // Typing the tip updates the total at once: 54.00 + 5 = 59.00.
        assertEquals("$59.00", shown(R.id.tv_final_amount))
        return dialog
    }

    @Test fun aNewCardCannotBeTokenisedOfflineSoNothingIsPaid() {
        backend.loggedIn()
        val id = endedService(server, backend.api(), 101, 11, 10.0)
        val home = home()
        // With no saved card, Confirm leads to the form for adding a card and paying.
        summaryWithTip(home).findViewById<TextView>(R.id.tv_confirm).performClick()

        val card = top<AddCardAndPayFragment>(home)
        fun type(id: Int, s: String) = card.requireView().findViewById<EditText>(id).setText(s)
        type(R.id.et_card_number, "4242424242424242")
        type(R.id.et_expire_date, "12/30")
        type(R.id.et_cvv, "123")
        // The number field puts in a dash after every four digits as they are typed.
        assertEquals("4242-4242-4242-4242", text(card, R.id.et_card_number))
        click(card, R.id.bt_save_payment)
        // The test has no network, so Stripe's call fails and the alert shows the exception's
        // name.
        until("Stripe's answer") { lastAlert()?.contains("APIConnectionException") == true }
        // Neither the payment nor the card reaches the server once the token call has failed.
        assertFalse(server.requests[id]!!.visit!!.paid)
        assertNull(server.requests[id]!!.user.card)
    }

    /** The expiry field takes a one-digit month with a slash, and pay refuses a date typed without its slash. */
    @Test fun anExpiryWithoutItsSlashInPlaceIsRefused() {
        backend.loggedIn()
        endedService(server, backend.api(), 101, 11, 10.0)
        val home = home()
        summaryWithTip(home).findViewById<TextView>(R.id.tv_confirm).performClick()

        val card = top<AddCardAndPayFragment>(home)
        val expiry = card.requireView().findViewById<EditText>(R.id.et_expire_date)
        // After "1/" the field shows the date error right away, before the form is sent.
        expiry.setText("1/")
        assertEquals(app().getString(R.string.enter_valid_date_mm_yy), expiry.error?.toString())
        card.requireView().findViewById<EditText>(R.id.et_card_number).setText("4242424242424242")
        // Five digits with no slash fill the field but are still not a valid MM/YY date.
        expiry.setText("12345")
        card.requireView().findViewById<EditText>(R.id.et_cvv).setText("123")
        click(card, R.id.bt_save_payment)
        // Pay shows the same date error as an alert and stops there.
        assertEquals(app().getString(R.string.enter_valid_date_mm_yy), lastAlert())
    }

    @Test fun theSavedCardPaysTheChargesWithTheTip() {
        // savedCard stores a card for the user who has just logged in, so Confirm pays straight
        // away without the card form.
        savedCard(server, backend.api(), backend.loggedIn())
        val id = endedService(server, backend.api(), 101, 11, 10.0)
        val home = home()
        summaryWithTip(home).findViewById<TextView>(R.id.tv_confirm).performClick()

        // The payment goes through the server asynchronously; the request turning completed marks
        // it done.
        until("the payment") { server.requests[id]!!.status == "completed" }
        // The amount charged includes the tip: 44 + 10 + 5 = 59.
        assertEquals(59.0, server.requests[id]!!.visit!!.amount, 0.001)
        assertEquals(5.0, server.requests[id]!!.visit!!.tip, 0.001)
        until("the success alert") { lastAlert() == "Payment successful" }
        // Dismissing the success alert leads on to the screen shown after payment.
        answerAlert("Payment successful")
        val after = top<AfterPaymentFragment>(home)
        until("the paid amount") { text(after, R.id.tv_amount) == "$59.0" }
    }

    /** A user in Mexico pays by PayPal: Confirm opens PayPal's own screen, and leaving it pays nothing. */
    @Test fun confirmInMexicoOpensPayPalsScreen() {
        val user = backend.loggedIn()
        user.useraddress.country = "Mexico"
        // Logging in again stores the changed country, which decides that PayPal is used.
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
        val id = endedService(server, backend.api(), 101, 11, 10.0)
        val home = home()
        summaryWithTip(home).findViewById<TextView>(R.id.tv_confirm).performClick()

        // Confirm starts PayPal's PaymentActivity for a result, rather than paying on the server.
        val payment = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(PaymentActivity::class.java.name, payment.component!!.className)
        // The system's part: PayPalService runs with the intent the app started it with, and binds to PayPal's screen.
        val app = app()
        // Started services are taken one by one until PayPalService comes up; if the list runs out
        // first, first throws.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == PayPalService::class.java.name }
        // Creating the service and sending it its start command stands in for what the system
        // would do with the started intent.
        val service = Robolectric.buildService(PayPalService::class.java, started).create().startCommand(0, 1).get()
        // Binding to PayPalService now returns the real binder, which PaymentActivity needs while
        // it is set up.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PayPalService::class.java), service.onBind(started))
        val paypal = Robolectric.buildActivity(PaymentActivity::class.java, payment).setup().get()
        // PaymentActivity stays open, so it accepted the intent and the bound service.
        assertFalse(paypal.isFinishing)

        // Cancelling the PayPal screen hands the home screen a cancelled result, and nothing gets
        // paid.
        shadowOf(home).receiveResult(payment, Activity.RESULT_CANCELED, null)
        assertFalse(server.requests[id]!!.visit!!.paid)
    }
}
