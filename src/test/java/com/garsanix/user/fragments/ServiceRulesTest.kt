/*
 * Robolectric tests move a running service through its statuses by setting the fake server's
 * request status and writing the realtime node with providerWrites, then polling the
 * AfterStartWorkFragment's texts and views until they match. Each test logs in through the
 * TestBackend rule, creates an accepted request, moves it to in progress through the API with a
 * start time in the past, opens home and taps the first row of the requests tab. The first test
 * walks running, paused, resumed, ended and the rejected end. The second checks the duration dash,
 * and every test's screens are closed afterwards.
 */
package com.garsanix.user.fragments

import androidx.fragment.app.Fragment
import com.facebook.soloader.SoLoader
import com.garsanix.user.HomeScreens
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.settle
import com.garsanix.user.fragments.ServiceScreens.acceptedRequest
import com.garsanix.user.fragments.ServiceScreens.click
import com.garsanix.user.fragments.ServiceScreens.home
import com.garsanix.user.fragments.ServiceScreens.providerWrites
import com.garsanix.user.fragments.ServiceScreens.requestsTab
import com.garsanix.user.fragments.ServiceScreens.shown
import com.garsanix.user.fragments.ServiceScreens.tapRow
import com.garsanix.user.fragments.ServiceScreens.text
import com.garsanix.user.fragments.ServiceScreens.top
import com.garsanix.user.fragments.ServiceScreens.until
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The status branches of a running service: what each live status of the request's node shows. */
@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {
    companion object {
        /**
         * Runs once for the class, before any screen is built, so SoLoader is in its test mode for
         * every test.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @get:Rule val backend = TestBackend()
    @After fun closeScreens() = HomeScreens.closeAll()
    /**
     * Getters rather than stored values, so each read goes through the rule's current backend.
     */
    private val server get() = backend.server
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Joins the three timer fields with colons, so ninety elapsed minutes read "01:30:" plus the
     * seconds.
     */
    private fun timer(f: Fragment) = listOf(R.id.tv_elapsed_hours, R.id.tv_elapsed_minutes, R.id.tv_elapsed_seconds).joinToString(":") { text(f, it) }

    @Test fun runningPausedResumedAndEndedEachShowTheirState() {
        backend.loggedIn()
        val id = acceptedRequest(server, backend.api(), 101, 11)
        server.setRequestStatus(id, "started_not_accepted")
        // 5,400,000 ms is 90 minutes, which is why the running check only matches the "01:30:"
        // prefix and lets the seconds drift.
        val start = System.currentTimeMillis() - 5_400_000
        backend.api().updatetaskstatus(hashMapOf("status" to "in_progress", "starttime" to "$start", "request_id" to "$id")).blockingFirst()
        providerWrites(id, 0, start)   // the node as the user's accept of the start left it

        val home = home()
        tapRow(requestsTab(home, 0))
        val work = top<AfterStartWorkFragment>(home)
        val inProgress = app.getString(R.string.service_in_progress)
        // Running: from the start to the server time the screen stamps on the node when it opens.
        until("running") { text(work, R.id.txt_req_accept) == inProgress && timer(work).startsWith("01:30:") }
        assertFalse(shown(work, R.id.ll_started_not_accepted))

        server.setRequestStatus(id, "pause")
        // A paused node shows its stored total: 600,000 ms is ten minutes, or "00:10:00".
        providerWrites(id, 1, start, total = 600_000)
        until("paused") { text(work, R.id.txt_req_accept) == app.getString(R.string.service_is_paused) && timer(work) == "00:10:00" }

        server.setRequestStatus(id, "in_progress")
        // The resumed timer adds the time since resume to the total: 600,000 + 60,000 ms is eleven
        // minutes, "00:11:00".
        providerWrites(id, 2, start, total = 600_000, resume = System.currentTimeMillis() - 60_000)
        until("resumed") { text(work, R.id.txt_req_accept) == inProgress && timer(work) == "00:11:00" }
        assertFalse(shown(work, R.id.llr_show_cost))

        // The 3.0 here is the other cost that the end panel shows as "$3.0".
        server.setRequestStatus(id, "end_not_accepted", 3.0, "")
        // 660,000 ms carries over the eleven minutes counted before the end.
        providerWrites(id, 3, start, total = 660_000)
        until("ended") { shown(work, R.id.llr_show_cost) && text(work, R.id.txt_other_cost_value) == "$3.0" }

        // The user rejects the end: the server's task runs again and the app writes the node back to resumed (2).
        click(work, R.id.tv_reject)
        until("the end rejected") { server.requests[id]!!.task == "in_progress" }
        var status = 0
        // Listens to REQUESTS/<id>/status directly, because the app writes the node after the
        // reject. The node holds the status as a Long, which is narrowed to an Int.
        FirebaseDatabase.getInstance().reference.child("REQUESTS").child("$id").child("status").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { status = (snapshot.value as Long).toInt() }
            override fun onCancelled(error: DatabaseError) {}
        })
        // Both must hold: the node is back at 2 and the cost panel has gone.
        until("the node resumed") { status == 2 && !shown(work, R.id.llr_show_cost) }
        assertEquals(inProgress, text(work, R.id.txt_req_accept))
    }

    /** Awaiting the next start (6) with no duration in the provider's profile: a later update of the node keeps the dash. */
    @Test fun anAwaitedStartWithoutADurationKeepsItsDash() {
        backend.loggedIn()
        val profile = server.routes["getspprofile"]!!
        // Re-registers getspprofile with its own method and auth. It runs the stock handler, then
        // blanks the duration in its data map.
        server.route(profile.method, "getspprofile", profile.auth) { c ->
            profile.run(c).also { @Suppress("UNCHECKED_CAST") (it["data"] as MutableMap<String, Any?>)["duration"] = "" }
        }
        val id = acceptedRequest(server, backend.api(), 101, 11)
        server.setRequestStatus(id, "started_not_accepted")
        val start = System.currentTimeMillis() - 600_000
        backend.api().updatetaskstatus(hashMapOf("status" to "in_progress", "starttime" to "$start", "request_id" to "$id")).blockingFirst()
        providerWrites(id, 0, start)

        val home = home()
        tapRow(requestsTab(home, 0))
        val work = top<AfterStartWorkFragment>(home)
        until("running") { text(work, R.id.txt_req_accept) == app.getString(R.string.service_in_progress) }
        // Status 6 is the node awaiting the provider's next start.
        providerWrites(id, 6, start, total = 600_000)
        until("awaiting the start") { shown(work, R.id.label_awaiting_sp_to_start) && text(work, R.id.tv_duration) == "-" }
        // The same write again. After settle the duration must still be the dash, so this later
        // update must not replace it.
        providerWrites(id, 6, start, total = 600_000)
        settle()
        assertEquals("-", text(work, R.id.tv_duration))
    }
}
