/*
 * Checks the rules behind payment: how the payment summary works out its total from charges,
 * promo, tip and refund, which way the money is taken, and how the card form checks input before
 * Stripe is called. Some tests go through the whole app with a fake backend. Others build
 * PaymentDetailsDialog directly through summary and record what its confirm hands to the
 * OnItemClick listener, so the maths can be checked without a server. The card test puts
 * PaymentMethodFragment on the home screen and saves after each field, reading the alert that
 * stops it.
 */
package com.garsanix.user.fragments

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import android.os.Bundle
import com.facebook.soloader.SoLoader
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.HomeScreens
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.customDialogs.PaymentDetailsDialog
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
import com.garsanix.user.models.SignUpModelData
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

/** The rules payment rests on: the sums of the payment summary with promo and tip, who takes the money, card input checks. */
@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {
    companion object {
        /**
         * Native libraries cannot load in a JVM test, so SoLoader runs in test mode before any
         * class sets it up.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * A new fake backend for each test; its server field is what the tests check results against.
     */
    @get:Rule val backend = TestBackend()
    /**
     * Closing the screens after each test stops them from carrying on into the next one.
     */
    @After fun closeScreens() = HomeScreens.closeAll()
    private val server get() = backend.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun aPercentagePromoComesOffTheServiceChargeAndTheTipGoesOnTop() {
        val user = backend.loggedIn()
        savedCard(server, backend.api(), user)
        // The promo as PromoDiscountFragment applies and stores it.
        val promo = backend.api().addPromoCode("WELCOME10", "user").blockingFirst().data
        user.promocode = promo.promocode; user.promocode_id = promo.id
        // The user is stored again so the app sees the promo when it builds the summary.
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
        val id = endedService(server, backend.api(), 101, 11, 10.0)

        val home = home()
        tapRow(requestsTab(home, 0))
        top<AfterStartWorkFragment>(home)
        until("the payment summary") { dialogWith(R.id.tv_final_amount) != null }
        val summary = dialogWith(R.id.tv_final_amount)!!
        fun shown(id: Int) = summary.findViewById<TextView>(id).text.toString()
        // 10% of the 44 service charge is 4.40, and the total drops from 54.00 to 49.60; the other
        // charge of 10 is not discounted.
        assertEquals(listOf("WELCOME10", "$4.40 (10.0%)", "$49.60"), listOf(shown(R.id.tv_promocode), shown(R.id.tv_promocode_discount), shown(R.id.tv_final_amount)))
        val tip = summary.findViewById<EditText>(R.id.et_tip)
        // A lone dot counts as no tip, so the total stays at 49.60 and no parse error shows.
        tip.setText(".")
        assertEquals("$49.60", shown(R.id.tv_final_amount))
        tip.setText("2.5")
        // 49.60 + 2.5 = 52.10.
        assertEquals("$52.10", shown(R.id.tv_final_amount))
        click(summary.findViewById(R.id.tv_confirm))

        until("the payment") { server.requests[id]!!.status == "completed" }
        val paid = server.requests[id]!!.visit!!
        // The server records the total with the tip, the discount and the tip each on its own.
        assertEquals(listOf(52.10, 4.40, 2.5), listOf(paid.amount, paid.discount, paid.tip))
        // The promo is cleared from the user once it has been used.
        assertNull(server.users.values.single().promo)
    }

    /** Where the decimal separator is a comma, a percentage promo still comes off. */
    @Test fun aPercentagePromoComesOffWhereTheDecimalSeparatorIsAComma() {
        val default = Locale.getDefault()
        // The default locale is changed for the JVM as a whole, so the finally block must restore
        // it or other tests would format numbers with commas.
        Locale.setDefault(Locale.GERMANY)
        try {
            summary("United States", "50.0", "0.0", "WELCOME10", app.getString(R.string.percentage), 10f)
            // 10% off 50.0 is 5, which leaves 45, shown with the German comma.
            assertEquals("$45,00", dialogWith(R.id.tv_final_amount)!!.findViewById<TextView>(R.id.tv_final_amount).text.toString())
        } finally {
            Locale.setDefault(default)
        }
    }

    /**
     * Runs the click and then the main looper, so work posted by the click is done before the next
     * assertion.
     */
    private fun click(view: android.view.View) { view.performClick(); ShadowLooper.idleMainLooper() }

    /** The summary built straight from its charges, for the logged-in user [country], with where its confirm goes. */
    private fun summary(country: String, service: String, other: String, promo: String, type: String, value: Float, refund: Float = 0f): Pair<PaymentDetailsDialog, MutableList<String>> {
        // The user has only an id, a currency symbol and a country, which is enough for the dialog
        // to pick the currency and the way to pay.
        val user = Gson().fromJson("""{"id":5,"currency_symbol":"$","useraddress":{"country":"$country"}}""", SignUpModelData::class.java)
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
        // A bare Activity hosts the dialog, so no home screen or backend is needed.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A refund makes it the receipt of a paid service.
        val dialog = PaymentDetailsDialog(activity, activity, service, other, 0f, promo, type, value, if (refund > 0) app.getString(R.string.paid) else "",
            "", refund, refund > 0, "non_recurring", true, "", 0.0)
        // Each confirm adds a line naming the way to pay, the final amount and the tip; the test
        // compares these lines.
        val calls = mutableListOf<String>()
        dialog.setOnItemClick(object : PaymentDetailsDialog.OnItemClick {
            override fun callPaypalPaymentClick(finalAmount: String, tip: String, paymentDescription: String) { calls += "paypal $finalAmount $tip" }
            override fun buttonClick(finalAmount: String, tip: String, paymentDescription: String) { calls += "card $finalAmount $tip" }
        })
        // The dialog works out its amounts when shown, so callers read the views straight after
        // this returns.
        dialog.showDialog()
        return dialog to calls
    }

    @Test fun aFlatPromoIsCappedAtTheServiceChargeAndMexicoPaysByPayPal() {
        val (capped, cardCalls) = summary("United States", "3.0", "10.0", "SAVE5", "flat", 5f)
        var view = dialogWith(R.id.tv_final_amount)!!
        // A flat promo of 5 on a service charge of 3 takes off only 3, so the total is 3 − 3 + 10
        // = 10.00.
        assertEquals(listOf("$3.0", "$10.00"), listOf(R.id.tv_promocode_discount, R.id.tv_final_amount).map { view.findViewById<TextView>(it).text.toString() })
        view.findViewById<EditText>(R.id.et_tip).setText("1")
        click(view.findViewById(R.id.tv_confirm))
        // With a tip of 1, a user in the United States pays 11.00 by card.
        assertEquals(listOf("card 11.00 1"), cardCalls)

        val (_, paypalCalls) = summary("Mexico", "30.0", "0.0", "SAVE5", "flat", 5f)
        view = dialogWith(R.id.tv_final_amount)!!
        // Here the 5 promo fits inside the 30 charge and comes off in full.
        assertEquals("$5.0", view.findViewById<TextView>(R.id.tv_promocode_discount).text.toString())
        click(view.findViewById(R.id.tv_confirm))
        // 30 − 5 = 25.00, no tip; a user in Mexico is sent to PayPal instead of the card.
        assertEquals(listOf("paypal 25.00 0"), paypalCalls)
    }

    @Test fun aReceiptTakesTheRefundOffWhenAFlatPromoCoversTheServiceCharge() {
        summary("United States", "3.0", "10.0", "SAVE5", "flat", 5f, refund = 2f)
        // The capped discount leaves 10.00, and the refund of 2 brings it to 8.00.
        assertEquals("$8.00", dialogWith(R.id.tv_final_amount)!!.findViewById<TextView>(R.id.tv_final_amount).text.toString())
    }

    @Test fun cardDetailsAreCheckedBeforeStripeIsAsked() {
        backend.loggedIn()
        val home = home()
        val form = PaymentMethodFragment().apply { arguments = Bundle().apply { putString("task_for", "") } }
        // commitNow adds the form at once, so its view exists for the lines after.
        home.supportFragmentManager.beginTransaction().add(R.id.frameContainer, form).commitNow()
        fun field(id: Int) = form.requireView().findViewById<EditText>(id)
        fun save(expected: Int) {
            click(form.requireView().findViewById(R.id.bt_save_payment))
            until(app.getString(expected)) { lastAlert() == app.getString(expected) }
            // Shown dialogs are dismissed so the next save is checked against its own alert.
            ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        }

        // An empty form stops at the card number first.
        save(R.string.enter_valid_card_number)
        field(R.id.et_card_number).setText("4242424242424241")
        // The number field puts in dashes as it does on the payment form.
        assertEquals("4242-4242-4242-4241", field(R.id.et_card_number).text.toString())
        save(R.string.enter_valid_date_mm_yy)
        field(R.id.et_expire_date).setText("1"); field(R.id.et_expire_date).append("3")
        // Month 13 stays as typed, with no slash added, and gets the date error.
        assertEquals("13" to app.getString(R.string.enter_valid_date_mm_yy), field(R.id.et_expire_date).let { it.text.toString() to it.error })
        field(R.id.et_expire_date).setText("0"); field(R.id.et_expire_date).append("7")
        // A valid month gets its slash added as soon as its second digit is typed.
        assertEquals("07/", field(R.id.et_expire_date).text.toString())
        field(R.id.et_expire_date).append("2")
        // A year of one digit is still not a full date.
        save(R.string.enter_valid_date_mm_yy)
        field(R.id.et_expire_date).append("0")
        // The error on the field comes up as soon as the year is complete, before the form is
        // saved.
        assertEquals(app.getString(R.string.enter_valid_date_mm_yy), field(R.id.et_expire_date).error)   // a past year
        field(R.id.et_expire_date).setText("07/39")
        save(R.string.enter_cvv)
        field(R.id.et_cvv).setText("123")
        save(R.string.invalid_card_details)   // the number fails the card's own check, so Stripe is not asked
    }
}
