package com.garsanix.user.fragments

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.server.GarsanixServer
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.HomeScreens
import com.garsanix.user.R
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.waitFor
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.ApiServiceInterface
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * What the tests of a service, its payment and its history share (beside HomeScreens): the drawer, the screen on
 * top, My requests' tabs, dialogs, and the provider's and the user's earlier steps of a request.
 */
object ServiceScreens {
    /**
     * Every wait of these helpers goes through here.
     */
    fun until(what: String, done: () -> Boolean) = waitFor(what, ok = done)

    /** HomeActivity as login leaves it; the test's @After closes it with HomeScreens.closeAll(). */
    fun home(): HomeActivity = HomeScreens.open()

    /** Taps a drawer item. */
    fun drawer(home: HomeActivity, item: Int) {
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        // The main looper is paused, so whatever the tap queued runs only now, before the caller
        // looks for the screen.
        ShadowLooper.idleMainLooper()
    }

    /** Drawer -> My requests -> tab [index] (0 requested, 1 recurring, 2 completed), its list once loaded. */
    fun requestsTab(home: HomeActivity, index: Int): RecyclerView {
        drawer(home, R.id.nav_my_service_requests)
        val requests = top<MyServiceRequestsHomeFragment>(home)
        // One tab after the other, as a swipe goes: the completed tab loads its list only when it is shown
        // after the pager has already made it (setUserVisibleHint), so a jump from the first tab leaves it empty.
        for (t in 1..index) {
            // Each step selects, lays out and idles, so the pager has made the next tab before the
            // loop selects it.
            requests.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(t)!!.select()
            layOut(home.window.decorView)
            ShadowLooper.idleMainLooper()
        }
        // An [index] outside 0..2 throws here.
        val tab = listOf(UpcomingRequestsFragment::class.java, RecurringRequestsFragment::class.java, CompletedRequestsFragment::class.java)[index]
        var list: RecyclerView? = null
        // Waits until the tab's fragment has a view and its list holds at least one row, so a tab
        // with no requests never passes.
        until("tab $index") {
            list = requests.childFragmentManager.fragments.firstOrNull { tab.isInstance(it) && it.view != null }
                ?.requireView()?.findViewById(R.id.rv_service_requests)
            (list?.adapter?.itemCount ?: 0) > 0
        }
        return list!!
    }

    /** The screen in frameContainer on top, once it is a [T]. */
    inline fun <reified T : Fragment> top(home: HomeActivity): T {
        var found: T? = null
        until("${T::class.java.simpleName} on top") {
            // Only a fragment in frameContainer that has a view counts; while another type is on
            // top the cast gives null and the wait goes on.
            found = home.supportFragmentManager.fragments.lastOrNull { it.id == R.id.frameContainer && it.view != null } as? T
            found != null
        }
        return found!!
    }

    /**
     * These throw when the fragment has no view or its layout lacks [id].
     */
    fun text(f: Fragment, id: Int): String = f.requireView().findViewById<TextView>(id).text.toString()
    fun shown(f: Fragment, id: Int) = f.requireView().findViewById<View>(id).visibility == View.VISIBLE
    fun click(f: Fragment, id: Int) = f.requireView().findViewById<View>(id).performClick()

    /** The showing dialog that holds view [id] (progress dialogs come and go over it). */
    fun dialogWith(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** The message of the last alert the app showed (GarsanixUtils.showSnackBar shows an alert). */
    fun lastAlert(): String? = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<View>(android.R.id.message) != null }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Taps row [i] of [list] once the list holds it. */
    fun tapRow(list: RecyclerView, i: Int = 0, view: Int = 0) {
        // A [view] of 0 taps the whole row; any other value taps the row's child with that id.
        val row = row(list, i)
        (if (view == 0) row else row.findViewById(view)).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Row [i] of [list], laid out, once the list holds it. */
    fun row(list: RecyclerView, i: Int = 0): View {
        until("row $i") { (list.adapter?.itemCount ?: 0) > i }
        layOut(list)
        // Holders exist only for rows bound in the 480 by 800 pass, so a row further down may have
        // none and this throws.
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** A request of the logged-in user to provider [sp] for [category], which the provider accepts. */
    fun acceptedRequest(server: GarsanixServer, api: ApiServiceInterface, sp: Int, category: Int,
                        recurring: String = "non_recurring"): Int {
        // The app's own call makes the request; the provider's accept is set on the server only,
        // and no live node is written.
        val id = api.makerequesttosp(hashMapOf("sp_user_id" to "$sp", "type" to "request", "category_id" to "$category",
            "rate" to "0", "recurring_type" to recurring)).blockingFirst().data.request_id
        server.setRequestStatus(id, "accepted")
        return id
    }

    /**
     * A request to [sp] whose service ran two hours with [other] extra costs and whose end the user accepted,
     * the provider's side through the server and the user's own earlier steps through the app's API.
     */
    fun endedService(server: GarsanixServer, api: ApiServiceInterface, sp: Int, category: Int, other: Double,
                     recurring: String = "non_recurring", id: Int = acceptedRequest(server, api, sp, category, recurring)): Int {
        // Passing [id] reuses a request made elsewhere; a new accepted request is made only when
        // it is left out. The server has the provider start it, and the user's accept of the start
        // follows.
        server.setRequestStatus(id, "started_not_accepted")
        // Started 7_200_000 ms (2 h) ago and ended at start + 7_200_000, so the service ran
        // exactly two hours.
        val start = System.currentTimeMillis() - 7_200_000
        api.updatetaskstatus(hashMapOf("status" to "in_progress", "starttime" to "$start", "request_id" to "$id")).blockingFirst()
        // The provider ends it with [other] in extra costs before the user accepts the end.
        server.setRequestStatus(id, "end_not_accepted", other, "Extra parts")
        api.updatetaskstatus(hashMapOf("status" to "end_accepted", "endtime" to "${start + 7_200_000}", "request_id" to "$id")).blockingFirst()
        return id
    }

    /** A card the processor accepts, saved by the logged-in user [user] as PaymentMethodFragment saves it. */
    fun savedCard(server: GarsanixServer, api: ApiServiceInterface, user: SignUpModelData) {
        // From here the server accepts "tok_saved" as a card.
        server.acceptCardToken("tok_saved", "4242", 12, 2030)
        // The customer id the server returns goes onto [user], and logging in again with that user
        // keeps it in the saved login.
        user.stripe_cust_id = api.addccdetail(hashMapOf("cc_token" to "tok_saved")).blockingFirst().data.stripe_cust_id
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
    }

    /** Presses the button of the alert that says [message]. */
    fun answerAlert(message: String) {
        // last throws when no showing dialog has that message, and the cast fails for a dialog
        // that is not an androidx AlertDialog.
        val alert = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }
        (alert as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the button's handler run on the paused main looper.
        ShadowLooper.idleMainLooper()
    }

    /** A layout pass, which Robolectric's paused looper leaves to the test. */
    fun layOut(view: View) {
        // Every pass uses the same exact 480 by 800 px, whatever the view's own layout asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 800)
    }

    /**
     * The provider app's write of the request's live node (status -1 started, 1 paused, 2 resumed, 3 ended). It
     * replaces the whole node, so a node an earlier test left under the same request id is gone.
     */
    fun providerWrites(requestId: Int, status: Int, start: Long, total: Long = 0, resume: Any = 0) =
        FirebaseDatabase.getInstance().reference.child("REQUESTS").child("$requestId")
            .setValue(FirebaseRequestModel(ServerValue.TIMESTAMP, start, resume, 0, total, status))
}
