/*
 * Plays a service in progress through the user's screens. The provider's side is simulated by
 * setting request status on the fake server and writing the request's Firebase node with
 * providerWrites, or by writing it directly. The first test covers the whole run from My requests:
 * accepting the start, the timer, tracking the provider on a fake map and accepting the end with
 * its extra costs. The other tests come in from a notification and reject the start, or check that
 * a start time written with a fraction is still read.
 */
package com.garsanix.user.fragments

import androidx.fragment.app.Fragment
import com.facebook.soloader.SoLoader
import com.garsanix.user.FakeMap
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseUserModel
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.garsanix.user.HomeScreens
import com.garsanix.user.R
import com.garsanix.user.TestBackend
import com.garsanix.user.fragments.ServiceScreens.acceptedRequest
import com.garsanix.user.fragments.ServiceScreens.click
import com.garsanix.user.fragments.ServiceScreens.dialogWith
import com.garsanix.user.fragments.ServiceScreens.drawer
import com.garsanix.user.fragments.ServiceScreens.home
import com.garsanix.user.fragments.ServiceScreens.providerWrites
import com.garsanix.user.fragments.ServiceScreens.requestsTab
import com.garsanix.user.fragments.ServiceScreens.shown
import com.garsanix.user.fragments.ServiceScreens.tapRow
import com.garsanix.user.fragments.ServiceScreens.text
import com.garsanix.user.fragments.ServiceScreens.top
import com.garsanix.user.fragments.ServiceScreens.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 12: a service in progress, with the provider's app played through the server and the request's Firebase node. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    companion object {
        /**
         * Native libraries cannot load in the JVM, so SoLoader runs in test mode before any screen
         * starts.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * A fresh fake backend for each test, so request statuses never carry over.
     */
    @get:Rule val backend = TestBackend()
    /**
     * Open screens are closed after each test so none of them keeps listening to Firebase into the
     * next.
     */
    @After fun closeScreens() = HomeScreens.closeAll()
    private val server get() = backend.server
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads the three timer fields and joins them as hh:mm:ss, e.g. "01:02:05".
     */
    private fun timer(f: Fragment) = listOf(R.id.tv_elapsed_hours, R.id.tv_elapsed_minutes, R.id.tv_elapsed_seconds).joinToString(":") { text(f, it) }

    /** My requests row -> the running service: accept the start, the timer runs, the mover is tracked on the map, accept the end. */
    @Test fun acceptStartFollowTimerTrackTheMoverAndAcceptTheEnd() {
        backend.loggedIn()
        val id = acceptedRequest(server, backend.api(), 104, 4)
        // Status is set on the server first and then in Firebase, matching the two places the
        // screen reads from.
        server.setRequestStatus(id, "started_not_accepted")
        val start = System.currentTimeMillis()
        providerWrites(id, -1, start)

        val home = home()
        tapRow(requestsTab(home, 0))

        val work = top<AfterStartWorkFragment>(home)
        until("the start to accept") { shown(work, R.id.ll_started_not_accepted) && text(work, R.id.toolbar_title) == "Diego Ramirez" }
        assertEquals("Diego Ramirez " + app.getString(R.string.requested_by), text(work, R.id.tv_requested))
        click(work, R.id.tv_accept)
        // Accepting the start sets the request's task on the server to in_progress.
        until("the start accepted") { server.requests[id]!!.task == "in_progress" }
        until("the timer") { shown(work, R.id.ll_service_started) && text(work, R.id.txt_req_accept) == app.getString(R.string.service_in_progress) }
        assertTrue(shown(work, R.id.ib_map))
        // After a pause of the provider, an hour worked and 125 s since the resume.
        server.setRequestStatus(id, "pause")
        server.setRequestStatus(id, "in_progress")
        // One hour worked before the pause, plus 125 s since the resume, makes 1 h 2 min 5 s; the
        // timer is worked out from these values, not counted up.
        providerWrites(id, 2, start, total = 3_600_000, resume = System.currentTimeMillis() - 125_000)
        until("the timer at 01:02:05") { timer(work) == "01:02:05" }

        click(work, R.id.ib_map)
        val tracking = top<TrackMoverMapFragment>(home)
        assertEquals(app.getString(R.string.movers_location), text(tracking, R.id.toolbar_title))
        // The tracking screen hosts a single map fragment as its child.
        assertTrue(tracking.childFragmentManager.fragments.single() is SupportMapFragment)
        val map = FakeMap()   // the map's Play services half
        // Handing the fake map to onMapReady is what Play services would do once the map had
        // loaded.
        tracking.onMapReady(map.map)
        for (at in listOf(LatLng(30.26, -97.74), LatLng(30.27, -97.73))) {   // the provider app reports where it is
            FirebaseDatabase.getInstance().reference.child("USERS").child("104").setValue(FirebaseUserModel(at.latitude, at.longitude))
            // Each new position moves a single marker rather than adding another.
            until("the truck at $at") { map.shown.singleOrNull()?.second?.position == at }
        }
        // The marker's icon is built from the truck drawable.
        assertEquals("zza[${R.drawable.truck}]", map.icon(map.shown.single().second))
        // Back returns to the running service so the end can be accepted on it.
        home.onBackPressed()

        // The end comes with an extra cost of 12.5 and the reason for it.
        server.setRequestStatus(id, "end_not_accepted", 12.5, "Two extra boxes")
        providerWrites(id, 3, start, total = 3_725_000)
        // The extra cost shows as entered.
        until("the costs") { shown(work, R.id.llr_show_cost) && text(work, R.id.txt_other_cost_value) == "$12.5" }
        assertEquals("Diego Ramirez " + app.getString(R.string.end_by), text(work, R.id.tv_requested))
        click(work, R.id.tv_accept)
        // Accepting the end sets the task to end_accepted on the server, and then the payment
        // summary opens.
        until("the end accepted") { server.requests[id]!!.task == "end_accepted" }
        until("the payment summary") { dialogWith(R.id.tv_final_amount) != null }
        assertTrue(shown(work, R.id.bt_paynow))
    }

    /** Notifications row of a started service -> its details, where the user rejects the start. */
    @Test fun aStartedServiceNotificationOpensItsDetailsWhereTheStartIsRejected() {
        backend.loggedIn()
        val id = acceptedRequest(server, backend.api(), 101, 11)
        server.setRequestStatus(id, "started_not_accepted")
        providerWrites(id, -1, System.currentTimeMillis())

        val home = home()
        // The notifications list is opened from the navigation drawer.
        drawer(home, R.id.nav_notification)
        val notifications = top<NotificationFragment>(home)
        tapRow(notifications.requireView().findViewById(R.id.rv_notification))

        val details = top<NotificationDetailsFragment>(home)
        until("the start to accept") { shown(details, R.id.ll_started_not_accepted) && text(details, R.id.tv_cat_name) == "House cleaning" }
        click(details, R.id.tv_reject)
        // Rejecting sets the task to started_rejected, and the screen goes back to the
        // notifications list.
        until("the start rejected") { server.requests[id]!!.task == "started_rejected" }
        top<NotificationFragment>(home)
    }

    /** A start time the provider's app wrote as a floating-point number still shows the started service. */
    @Test fun aStartTimeWrittenWithAFractionStillShowsTheStart() {
        backend.loggedIn()
        val id = acceptedRequest(server, backend.api(), 101, 11)
        server.setRequestStatus(id, "started_not_accepted")
        // The start time is written with half a millisecond added, so Firebase holds a
        // floating-point number instead of a whole one.
        FirebaseDatabase.getInstance().reference.child("REQUESTS").child("$id")
            .setValue(FirebaseRequestModel(ServerValue.TIMESTAMP, System.currentTimeMillis() + 0.5, 0, 0, 0, -1))

        val home = home()
        drawer(home, R.id.nav_notification)
        tapRow(top<NotificationFragment>(home).requireView().findViewById(R.id.rv_notification))
        val details = top<NotificationDetailsFragment>(home)
        until("the start to accept") { shown(details, R.id.ll_started_not_accepted) && text(details, R.id.tv_cat_name) == "House cleaning" }
    }
}
