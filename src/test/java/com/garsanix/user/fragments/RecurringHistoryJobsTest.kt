/*
 * Checks the work history of a recurring service, where each paid day of work gets a row and a
 * receipt of its own. Each test ends a recurring service on the server and pays one day through
 * the backend API. It then goes from the recurring tab of My requests to the history and then to a
 * day's details. The second test stops the server and leaves both screens before their answers
 * come back, and expects no undelivered RxJava errors.
 */
package com.garsanix.user.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.soloader.SoLoader
import com.garsanix.user.HomeScreens
import com.garsanix.user.rxErrors
import com.garsanix.user.settle
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.fragments.ServiceScreens.click
import com.garsanix.user.fragments.ServiceScreens.dialogWith
import com.garsanix.user.fragments.ServiceScreens.endedService
import com.garsanix.user.fragments.ServiceScreens.home
import com.garsanix.user.fragments.ServiceScreens.requestsTab
import com.garsanix.user.fragments.ServiceScreens.row
import com.garsanix.user.fragments.ServiceScreens.savedCard
import com.garsanix.user.fragments.ServiceScreens.tapRow
import com.garsanix.user.fragments.ServiceScreens.text
import com.garsanix.user.fragments.ServiceScreens.top
import com.garsanix.user.fragments.ServiceScreens.until
import com.garsanix.user.utils.GarsanixUtils
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 15: the work history of a recurring service, one row per day of work, each with its own receipt. */
@RunWith(RobolectricTestRunner::class)
class RecurringHistoryJobsTest {
    companion object {
        /**
         * SoLoader in test mode skips native library loading, which the JVM run cannot do.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * Each test gets a fresh fake backend, so requests and visits don't carry over.
     */
    @get:Rule val backend = TestBackend()
    /**
     * Open screens are closed after each test so none of them runs on into the next.
     */
    @After fun closeScreens() = HomeScreens.closeAll()
    private val server get() = backend.server

    @Test fun aPaidDayOfARecurringServiceShowsInItsHistoryWithItsReceipt() {
        savedCard(server, backend.api(), backend.loggedIn())
        // With no other charge, the day costs the 44 service charge alone.
        val id = endedService(server, backend.api(), 101, 11, 0.0, recurring = "recurring")
        val visit = server.requests[id]!!.visit!!
        // The day is paid with a tip of 2.0 straight through the API, without going through the
        // payment screens.
        assertEquals(200, backend.api().confirmPaymentForRecurring("0", "2.0", id, visit.id).blockingFirst().status)

        val home = home()
        // Tab 1 lists recurring services; the tap goes to the row's work history link, not the row
        // itself.
        tapRow(requestsTab(home, 1), view = R.id.txt_work_history)
        val history = top<WorkHistoryFragment>(home)
        val day = row(history.requireView().findViewById(R.id.rv_work_history))
        // The row's date is the visit start in the app's own date format.
        assertEquals(GarsanixUtils.getDateTimeFirebase(visit.start, "MMM dd, yyyy"), day.findViewById<TextView>(R.id.txt_date).text.toString())
        // Each day holds its own list of time slots, and the receipt opens from a slot.
        tapRow(day.findViewById<RecyclerView>(R.id.rv_time_slots), view = R.id.txt_view_details)

        val details = top<ViewDetailsFragment>(home)
        // 44 + 2 tip = 46.00, loaded asynchronously from the server.
        until("the day's details") { text(details, R.id.tv_paid_amount) == "$46.00" }
        assertEquals("Maria Lopez", text(details, R.id.txt_user_name))
        click(details, R.id.tv_payment_summary)
        val summary = dialogWith(R.id.tv_tip)!!
        // The service charge, the tip and the total, in that order, as the dialog shows them.
        assertEquals(listOf("$44.00", "$2.0", "$46.00"),
            listOf(R.id.tv_service_charge, R.id.tv_tip, R.id.tv_final_amount).map { summary.findViewById<TextView>(it).text.toString() })
    }

    /** A day's details, or the history, left before its request fails: the failure is let go. */
    @Test fun aDayOrTheHistoryLeftBeforeItsRequestFails() {
        savedCard(server, backend.api(), backend.loggedIn())
        val id = endedService(server, backend.api(), 101, 11, 0.0, recurring = "recurring")
        assertEquals(200, backend.api().confirmPaymentForRecurring("0", "2.0", id, server.requests[id]!!.visit!!.id).blockingFirst().status)
        val home = home()
        val recurring = requestsTab(home, 1)
        tapRow(recurring, view = R.id.txt_work_history)
        // The links are found while the server is still up, so both screens can be opened again
        // later.
        val day = row(top<WorkHistoryFragment>(home).requireView().findViewById(R.id.rv_work_history))
        val details = row(day.findViewById(R.id.rv_time_slots)).findViewById<View>(R.id.txt_view_details)
        val history = row(recurring).findViewById<View>(R.id.txt_work_history)
        // With the server stopped, every later request fails.
        server.stop()
        // rxErrors gathers errors that reach RxJava's global handler; an empty list means each
        // failure was handled.
        assertEquals(listOf<Throwable>(), rxErrors {
            for (open in listOf(details, history)) {
                open.performClick()
                home.supportFragmentManager.executePendingTransactions()
                // Popping right after the open leaves each screen before its request can answer.
                home.supportFragmentManager.popBackStackImmediate()
            }
            // Lets the failing requests finish, after the screens have gone.
            settle()
        })
    }
}
