/*
 * Tests sending, cancelling and listing service requests. userWithCard registers a card token with
 * the server and stores the returned Stripe customer id on the logged-in user. send creates a
 * request through the API and writes its Firebase node, and completed puts a finished request
 * straight into server.requests. Screens are reached through HomeScreens.open and the drawer, and
 * jamesProfile reuses BrowseJobsTest's map helpers to reach a provider's profile. page and tapTab
 * drive the three tabs of My requests. Some tests hold or replace a server route so that an answer
 * comes late, then leave the screen before it arrives.
 */
package com.garsanix.user

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.facebook.soloader.SoLoader
import com.garsanix.server.ServiceRequest
import com.garsanix.user.HomeScreens.top
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.fragments.AfterStartWorkFragment
import com.garsanix.user.fragments.MyServiceRequestsHomeFragment
import com.garsanix.user.fragments.ProfileDetailsFragment
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

/** Jobs 10 and 11: send a one-time or recurring request and cancel it; my requests (upcoming, recurring, completed). */
@RunWith(RobolectricTestRunner::class)
class RequestJobsTest {
    companion object {
        /**
         * Puts SoLoader in test mode once for the class, so native libraries are not loaded on the
         * JVM.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @get:Rule val backend = TestBackend()
    @After fun closeScreens() = HomeScreens.closeAll()
    private val server get() = backend.server
    private val app get() = RuntimeEnvironment.getApplication()

    /** A user with a saved card (as the add-card screen stores it): requests need one outside Mexico. */
    private fun userWithCard(user: SignUpModelData = backend.loggedIn()): SignUpModelData {
        // The server must know the token before addccdetail sends it, or no customer id comes
        // back.
        server.acceptCardToken("tok_t2", "4242", 12, 2030)
        // The Stripe customer id returned by the server is copied onto the user object.
        user.stripe_cust_id = backend.api().addccdetail(hashMapOf("cc_token" to "tok_t2")).blockingFirst().data.stripe_cust_id
        // Saves the user with its customer id, so the screens read a user that has a card.
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
        return user
    }

    /** A request sent as the profile screen sends it: the API call, then its Firebase node. */
    private fun send(sp: Int, category: Int, recurring: String = "non_recurring"): Int {
        val body = hashMapOf("sp_user_id" to "$sp", "type" to "request", "category_id" to "$category", "rate" to "1",
            "recurring_type" to recurring)
        val id = backend.api().makerequesttosp(body).blockingFirst().data.request_id
        // The last argument lands at REQUESTS/<id>/status. It is the same -3 the app's own send
        // writes, as the first test checks.
        FirebaseHelper.addRequestModel(id, FirebaseRequestModel(0, 0, 0, 0, 0, -3))
        return id
    }

    /**
     * Only VISIBLE counts: both GONE and INVISIBLE give false.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun pickServiceType(id: Int) {
        // The id picks the option in the service-type dialog: tv_one_time_service, tv_recurring or
        // tv_cancel.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    /** James Carter's profile, reached from the Plumbing map (job 9's way). */
    private fun jamesProfile(home: HomeActivity): View {
        BrowseJobsTest.tapCategory(home, 1)
        val map = BrowseJobsTest.mapAt(home, 30.27, -97.74)
        map.tapInfoWindow(map.shown[0].first)
        // The profile loads asynchronously, so both the fragment type and the loaded name are
        // awaited.
        waitFor("the profile") { home.top is ProfileDetailsFragment && home.top.requireView().text(R.id.txt_user_name) == "James Carter" }
        return home.top.requireView()
    }

    @Test fun sendAOneTimeRequestCancelItThenSendARecurringOne() {
        userWithCard()
        val home = HomeScreens.open()
        val profile = jamesProfile(home)
        assertTrue(profile.shown(R.id.btn_send_request))

        profile.findViewById<View>(R.id.btn_send_request).performClick()
        pickServiceType(R.id.tv_one_time_service)
        // The pending button appears only after the API answers, so it is awaited rather than
        // asserted.
        waitFor("the pending request") { profile.shown(R.id.btn_request_pending) }
        val first = server.requests.values.single()
        // The first request is the only one on the server, and it is pending.
        assertEquals(listOf("request", "non_recurring", "pending"), listOf(first.type, first.recurring, first.status))
        assertEquals("-3", firebase("REQUESTS/${first.id}/status").value.toString())
        assertTrue(profile.shown(R.id.tv_cancel_request))

        profile.findViewById<View>(R.id.tv_cancel_request).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the send button again") { profile.shown(R.id.btn_send_request) }
        // The same ServiceRequest object read before the cancel now reports "cancelled".
        assertEquals("cancelled", first.status)

        profile.findViewById<View>(R.id.btn_send_request).performClick()
        pickServiceType(R.id.tv_recurring)
        // Both requests must exist. values.last() then gives the one just sent, which is
        // recurring.
        waitFor("the recurring request") { server.requests.size == 2 && profile.shown(R.id.btn_request_pending) }
        assertEquals("recurring", server.requests.values.last().recurring)
    }

    /** The profile left while the request is being sent: the request and its Firebase node stand, the late answer touches no screen. */
    @Test fun leavingTheProfileWhileTheRequestIsSentCrashesNothing() {
        userWithCard()
        val home = HomeScreens.open()
        val profile = jamesProfile(home)
        // The makerequesttosp answer is held back until release, so the profile can be left first.
        val sending = backend.hold("makerequesttosp")
        profile.findViewById<View>(R.id.btn_send_request).performClick()
        pickServiceType(R.id.tv_one_time_service)
        // The profile is popped synchronously while the request is still unanswered.
        home.supportFragmentManager.popBackStackImmediate()
        backend.release(sending)
        // After release, the Firebase node exists for the one request on the server, though its
        // screen is gone.
        assertEquals("-3", firebase("REQUESTS/${server.requests.keys.single()}/status").value.toString())
    }

    @Test fun myRequestsListsUpcomingRecurringAndCompleted() {
        val user = userWithCard()
        // Worked setup: 102 stays pending and shows as "Requested", and 101 is accepted. The
        // recurring request to 105 appears only in the Recurring tab, and 9001 only in Completed.
        // So the first tab has two rows.
        send(102, 2)
        server.setRequestStatus(send(101, 11), "accepted")
        server.setRequestStatus(send(105, 51, "recurring"), "accepted")
        completed(user, 9001, "non_recurring")

        val home = openMyRequests()
        val screen = home.top.requireView()
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Requested", "Recurring", "Completed"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val requested = page(home, 0)
        assertEquals(listOf("Maria Lopez" to "Accepted", "James Carter" to "Requested"),
            requested.rows().map { it.text(R.id.txt_name) to it.text(R.id.tv_request_status) })

        tapTab(tabs, 1)
        val recurring = page(home, 1)
        assertEquals(listOf("Lena Fischer" to "Accepted"), recurring.rows().map { it.text(R.id.txt_name) to it.text(R.id.tv_request_status) })

        tapTab(tabs, 2)
        val completed = page(home, 2)
        assertEquals(listOf("Tom Nguyen" to "Completed"), completed.rows().map { it.text(R.id.txt_name) to it.text(R.id.tv_request_status) })

        tapTab(tabs, 0)
        // Row 1 is the still-pending request. Tapping it opens that provider's profile, which
        // shows the pending state.
        page(home, 0).rows()[1].performClick()
        waitFor("James's profile") { home.top is ProfileDetailsFragment && home.top.requireView().text(R.id.txt_user_name) == "James Carter" }
        assertTrue(home.top.requireView().shown(R.id.btn_request_pending))
    }

    /** Each list pulled offline stops refreshing and shows that it is empty. */
    @Test fun eachListPulledOfflineStopsRefreshing() {
        val user = userWithCard()
        server.setRequestStatus(send(101, 11), "accepted")
        server.setRequestStatus(send(105, 51, "recurring"), "accepted")
        completed(user, 9001, "non_recurring")
        val home = openMyRequests()
        val pager = home.top.requireView().findViewById<ViewPager>(R.id.view_pager_service_request)
        // The empty view ids are listed in tab order, so empty[tab] matches each page.
        val empty = listOf(R.id.rel_empty_list, R.id.rel_empty_list_for_recurring_service, R.id.rel_empty_list_for_completed_request)
        for (tab in 0..2) {
            tapTab(home.top.requireView().findViewById(R.id.tabs), tab)
            page(home, tab)
            // Reads the page's fragment through the pager's adapter to reach its swipe layout and
            // empty view.
            val screen = (pager.adapter as MyServiceRequestsHomeFragment.ViewPagerAdapter).getItem(tab).requireView()
            val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_requests)
            swipe.pullOffline()
            assertFalse(swipe.isRefreshing)
            assertTrue(screen.shown(empty[tab]))
        }
    }

    /** My requests left before its lists arrive: the lists are let go. */
    @Test fun myRequestsLeftBeforeItsListsArrive() {
        val user = userWithCard()
        server.setRequestStatus(send(101, 11), "accepted")
        completed(user, 9001, "non_recurring")
        val gate = CountDownLatch(1)
        var answered = 0
        // The original handler is kept so the replacement can delegate to it.
        val route = server.routes["getuserservicerequest"]!!
        // Each list request blocks until the gate opens, then answers as before and counts the
        // answer.
        server.route("POST", "getuserservicerequest") { c -> gate.await(); route.run(c).also { answered++ } }

        val home = openMyRequests()
        val tabs = home.top.requireView().findViewById<TabLayout>(R.id.tabs)
        tapTab(tabs, 1)
        tapTab(tabs, 2)
        // Home replaces My requests before the gate opens, so every list answer arrives after its
        // screen is gone.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_home, 0)
        home.supportFragmentManager.executePendingTransactions()
        gate.countDown()
        assertEquals(listOf<Throwable>(), rxErrors {
            // Three answers, one for each tab opened: 0 at start, then 1 and 2.
            waitFor("the three lists") { answered >= 3 }
            settle()
        })
    }

    /** Rule: a request needs a saved card; the service type can be dismissed; the provider's answer shows live. */
    @Test fun profileNeedsACardThenFollowsTheProvidersAnswer() {
        val user = backend.loggedIn()
        val home = HomeScreens.open()
        val profile = jamesProfile(home)
        profile.findViewById<View>(R.id.btn_send_request).performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.add_card_before_request), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button dismisses the add-card alert without sending anything.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // The card is added for the user already logged in, not for a new one.
        userWithCard(user)
        // The same profile view is tapped again right after this event, without being reopened.
        GlobalBus.getBus().post(Events.FragmentActivityMessage("refresh_card_details"))
        profile.findViewById<View>(R.id.btn_send_request).performClick()
        // Dismissing the service-type dialog here leads to no request, as the count of 1 below
        // shows after two taps.
        pickServiceType(R.id.tv_cancel)
        profile.findViewById<View>(R.id.btn_send_request).performClick()
        pickServiceType(R.id.tv_one_time_service)
        waitFor("the pending request") { profile.shown(R.id.btn_request_pending) }
        assertEquals(1, server.requests.size)
        // Chat stays disabled while the request is pending.
        assertFalse(profile.findViewById<View>(R.id.iv_chat).isEnabled)

        // The provider's app accepts: the server's state and the request's Firebase node.
        val id = server.requests.keys.single()
        server.setRequestStatus(id, "accepted")
        // Both the server's status and the Firebase node are changed, as the provider's side would
        // do.
        FirebaseHelper.markAsAcceptedRequestNode(id)
        waitFor("the accepted request") { profile.shown(R.id.txt_req_accept) }
        assertEquals(app.getString(R.string.req_accept), profile.text(R.id.txt_req_accept))
        // Once accepted, neither the pending button nor the cancel link is shown.
        assertFalse(profile.shown(R.id.btn_request_pending) || profile.shown(R.id.tv_cancel_request))
        assertTrue(profile.findViewById<View>(R.id.iv_chat).isEnabled)
    }

    /** Rule: a provider who is away, whose last touch request was turned down, is offered a new touch, not shown as awaited. */
    @Test fun aTurnedDownTouchRequestIsNotShownAsAwaited() {
        userWithCard()
        val body = hashMapOf("sp_user_id" to "103", "type" to "touch", "category_id" to "3", "rate" to "1", "recurring_type" to "non_recurring")
        // A touch request to 103 is made and set to "rejected" before the profile opens.
        server.setRequestStatus(backend.api().makerequesttosp(body).blockingFirst().data.request_id, "rejected")
        val home = HomeScreens.open()
        val args = Bundle().apply { putInt("cat_id", 3); putInt("provider_id", 103) }
        // The profile is added straight to the container with cat_id and provider_id, rather than
        // reached through the map.
        home.supportFragmentManager.beginTransaction().addToBackStack(null)
            .add(R.id.frameContainer, ProfileDetailsFragment().apply { arguments = args }).commit()
        waitFor("the profile") { home.top is ProfileDetailsFragment && home.top.requireView().text(R.id.txt_user_name) == "Aisha Khan" }
        val profile = home.top.requireView()
        assertTrue(profile.shown(R.id.rel_touch_btn))
        assertFalse(profile.shown(R.id.txt_req_accept) || profile.shown(R.id.tv_cancel_request))
    }

    /** Rule: each list labels a request by its status and work state, and a started one opens the service screen. */
    @Test fun listsShowEachStatusAndOpenTheMatchingScreen() {
        val user = userWithCard()
        send(102, 2)
        server.setRequestStatus(send(101, 11), "accepted")
        val working = send(108, 6)
        server.setRequestStatus(working, "accepted")
        // The request moves through accepted and started_not_accepted, and is then set in_progress
        // through the API with a start time. This makes its row read "In progress".
        server.setRequestStatus(working, "started_not_accepted")
        backend.api().updatetaskstatus(hashMapOf("request_id" to "$working", "status" to "in_progress", "starttime" to "1")).blockingFirst()
        send(104, 4, "recurring")
        server.setRequestStatus(send(105, 51, "recurring"), "accepted")
        completed(user, 9001, "recurring")
        completed(user, 9002, "non_recurring")

        val home = openMyRequests()
        val tabs = home.top.requireView().findViewById<TabLayout>(R.id.tabs)
        val upcoming = page(home, 0).rows()
        // The in-progress request is listed first, then the accepted one, then the pending one.
        assertEquals(listOf("Tom Nguyen" to "In progress", "Maria Lopez" to "Accepted", "James Carter" to "Requested"),
            upcoming.map { it.text(R.id.txt_name) to it.text(R.id.tv_request_status) })

        tapTab(tabs, 1)
        val recurring = page(home, 1).rows()
        assertEquals(listOf("Accepted", "Requested"), recurring.map { it.text(R.id.tv_request_status) })
        // The accepted recurring row hides the date and shows the work history link; the pending
        // one does the reverse.
        assertEquals(listOf(false to true, true to false), recurring.map { it.shown(R.id.tv_date) to it.shown(R.id.txt_work_history) })

        tapTab(tabs, 2)
        val completed = page(home, 2).rows()
        // Rows come in descending id order: row 0 is 9002 (non_recurring, false) and row 1 is 9001
        // (recurring, true).
        assertEquals(listOf(false, true), completed.map { it.shown(R.id.tv_recurring_type) && it.shown(R.id.tv_work_history) })

        tapTab(tabs, 0)
        page(home, 0).rows()[0].performClick()
        // Row 0 is the in-progress request, and it opens AfterStartWorkFragment rather than a
        // profile.
        waitFor("the service screen") { home.top is AfterStartWorkFragment }
    }

    /** Rule: the completed list pages by last_id, ten rows a page, and stops after an empty page. */
    @Test fun completedListPagesByLastId() {
        val user = backend.loggedIn()
        (9001..9012).forEach { completed(user, it, "non_recurring") }
        val asked = ArrayList<String>()
        val route = server.routes["getuserservicerequest"]!!
        // Records last_id only for the completed list, then answers as the original route would.
        server.route("POST", "getuserservicerequest") { c -> if (c.text("status") == "completed") asked += c.text("last_id"); route.run(c) }

        val home = openMyRequests()
        tapTab(home.top.requireView().findViewById(R.id.tabs), 2)
        val list = page(home, 2)
        assertEquals(10, list.adapter!!.itemCount)
        // rows() is called again before each further page is awaited.
        list.rows()
        waitFor("the second page") { list.adapter!!.itemCount == 12 }
        list.rows()
        waitFor("the empty third page") { asked.size == 3 }
        // Worked trace: the first ask sends last_id "0" and gets 9012 down to 9003. The next sends
        // "9003" and gets 9002 and 9001. The third sends "9001" and gets an empty page, so the
        // count stays 12.
        assertEquals(listOf("0", "9003", "9001"), asked)
        assertEquals(12, list.adapter!!.itemCount)
    }

    private fun completed(user: SignUpModelData, id: Int, recurring: String) {
        // The request goes straight into server.requests under the caller's id, with provider 108
        // and category 6, bypassing the API.
        server.requests[id] = ServiceRequest(id, server.users[user.id]!!, server.providers[108]!!, 6, "request",
            recurring, 28.0, 1_700_000_000).apply { status = "completed"; task = "end_accepted" }
    }

    private fun openMyRequests(): HomeActivity {
        val home = HomeScreens.open()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_my_service_requests, 0)
        waitFor("my requests") { home.top is MyServiceRequestsHomeFragment }
        return home
    }

    /**
     * The tab views are children of the TabLayout's first child, so index picks the tab to click.
     */
    private fun tapTab(tabs: TabLayout, index: Int) {
        (tabs.getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        // The selection changes after the click, so the selected position is awaited.
        waitFor("tab $index") { tabs.selectedTabPosition == index }
    }

    /** The list of tab [index] of My requests, once its first page has arrived. */
    private fun page(home: HomeActivity, index: Int): RecyclerView {
        val pager = home.top.requireView().findViewById<ViewPager>(R.id.view_pager_service_request)
        val fragment = (pager.adapter as MyServiceRequestsHomeFragment.ViewPagerAdapter).getItem(index)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_service_requests)
        waitFor("rows of tab $index") { list.adapter!!.itemCount > 0 }
        return list
    }
}
