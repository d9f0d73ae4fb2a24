/*
 * Checks what happens after a service is paid: rating it, reading its receipt and booking the same
 * provider again. The first test pays a service through the backend API, opens it from the paid
 * tab, sends a review, gets sent on to the receipt and books again from there. The second test
 * uses backend.hold and release to hold back the answers that load a screen. It checks that a
 * payment summary tapped too early opens nothing, and that an answer arriving after its screen has
 * closed is ignored.
 */
package com.garsanix.user.fragments

import android.os.Bundle
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.soloader.SoLoader
import com.garsanix.user.HomeScreens
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.fragments.ServiceScreens.answerAlert
import com.garsanix.user.fragments.ServiceScreens.click
import com.garsanix.user.fragments.ServiceScreens.dialogWith
import com.garsanix.user.fragments.ServiceScreens.endedService
import com.garsanix.user.fragments.ServiceScreens.home
import com.garsanix.user.fragments.ServiceScreens.lastAlert
import com.garsanix.user.fragments.ServiceScreens.requestsTab
import com.garsanix.user.fragments.ServiceScreens.savedCard
import com.garsanix.user.fragments.ServiceScreens.shown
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Job 14: rating a paid service, then its receipt, from which the same provider is booked again. */
@RunWith(RobolectricTestRunner::class)
class ReviewAndReceiptJobsTest {
    companion object {
        /**
         * SoLoader must be in test mode before any screen loads, since native libraries are not
         * available.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * A fresh fake backend per test keeps reviews and requests separate.
     */
    @get:Rule val backend = TestBackend()
    /**
     * Screens are closed after each test so none of them survives into the next.
     */
    @After fun closeScreens() = HomeScreens.closeAll()
    private val server get() = backend.server

    @Test fun rateThePaidServiceReadItsReceiptAndBookAgain() {
        savedCard(server, backend.api(), backend.loggedIn())
        val id = endedService(server, backend.api(), 101, 11, 10.0)
        // The payment of 59, tip 5 included, is made through the API so the test starts with the
        // service already paid.
        assertEquals(200, backend.api().confirmPayment(0, 59f, 5f, id).blockingFirst().status)

        val home = home()
        // Tab 2 of My requests lists paid services.
        tapRow(requestsTab(home, 2))
        val after = top<AfterPaymentFragment>(home)
        until("the paid service") { text(after, R.id.tv_amount) == "$59.0" }
        assertEquals("Maria Lopez", text(after, R.id.txt_user_name))

        click(after, R.id.ll_rate)
        val rating = dialogWith(R.id.btn_submit_rating)!!
        // Sending with no stars shows the error inside the dialog and sends nothing.
        rating.findViewById<TextView>(R.id.btn_submit_rating).performClick()
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.please_provide_ratings), rating.findViewById<TextView>(R.id.rating_error).text.toString())
        rating.findViewById<RatingBar>(R.id.rating).rating = 4f
        rating.findViewById<EditText>(R.id.et_detailed_review).setText("Spotless, thank you")
        rating.findViewById<TextView>(R.id.btn_submit_rating).performClick()
        // The review reaches the server with its text, its 4 stars and the provider id 101.
        until("the review") { server.reviews.any { it.text == "Spotless, thank you" && it.rating == 4.0 && it.spId == 101 } }
        until("the thanks") { lastAlert() == "Thank you for your review" }
        answerAlert("Thank you for your review")

        // Answering the thanks alert leads to the completed service's receipt.
        val receipt = top<CompletedServiceDetailFragment>(home)
        until("the receipt") { text(receipt, R.id.tv_paid_amount) == "$59.00" }
        click(receipt, R.id.tv_payment_summary)
        val summary = dialogWith(R.id.tv_tip)!!
        assertEquals(listOf("$5.0", "$59.00"), listOf(R.id.tv_tip, R.id.tv_final_amount).map { summary.findViewById<TextView>(it).text.toString() })
        // On a receipt the summary is only for reading, so there is no confirm.
        assertFalse(summary.findViewById<TextView>(R.id.tv_confirm).isShown)
        summary.dismiss()

        click(receipt, R.id.btn_send_request)
        // Booking again as a one-time service creates a new pending request for the same provider.
        dialogWith(R.id.tv_one_time_service)!!.findViewById<TextView>(R.id.tv_one_time_service).performClick()
        until("the new request") { server.requests.values.any { it.id != id && it.status == "pending" && it.sp.id == 101 } }
        until("the pending state") { shown(receipt, R.id.btn_request_pending) }
    }

    /** A payment summary tapped before its screen has loaded does nothing; an answer arriving after the user left is dropped. */
    @Test fun summariesWaitForTheirDataAndLateAnswersAreDropped() {
        savedCard(server, backend.api(), backend.loggedIn())
        val id = endedService(server, backend.api(), 101, 11, 10.0)
        assertEquals(200, backend.api().confirmPayment(0, 59f, 5f, id).blockingFirst().status)
        val home = home()
        // Adds the screen to the back stack with the category and provider arguments its loading
        // needs, then runs the looper so it is created.
        fun open(screen: Fragment, request: Bundle.() -> Unit) = screen.also {
            it.arguments = Bundle().apply { putInt("cat_id", 11); putInt("provider_id", 101); putString("cat_name", "House cleaning"); request() }
            home.supportFragmentManager.beginTransaction().addToBackStack(null).add(R.id.frameContainer, it).commit()
            ShadowLooper.idleMainLooper()
        }
        // Keeps the server's real handler so it can be served again later, after it has been
        // replaced with one that fails.
        val completed = server.routes["getcompletedservicedetailforuser"]!!.run
        // Held requests get no answer until release is called, so the screen stays in its loading
        // state.
        val details = backend.hold("getrequestdetailforuser")
        val failing = backend.hold("getcompletedservicedetailforuser") { error("Server down") }
        val after = open(AfterPaymentFragment()) { putString("request_id", "$id") }
        click(after, R.id.tv_payment_summary)
        // With its data still held, tapping the summary opens no dialog.
        assertNull(dialogWith(R.id.tv_tip))
        backend.release(details)
        until("the paid service") { text(after, R.id.tv_amount) == "$59.0" }
        home.supportFragmentManager.popBackStackImmediate()
        // The failure is released only after the screen has been popped, so it arrives with nobody
        // there to show it.
        backend.release(failing)

        // This time the held answer is the real one, which still must not reach the screen once it
        // is gone.
        val loading = backend.hold("getcompletedservicedetailforuser", completed)
        val receipt = open(CompletedServiceDetailFragment()) { putInt("request_id", id) }
        click(receipt, R.id.tv_payment_summary)
        // The receipt too opens no summary before its details arrive.
        assertNull(dialogWith(R.id.tv_tip))
        home.supportFragmentManager.popBackStackImmediate()
        backend.release(loading)
    }
}
