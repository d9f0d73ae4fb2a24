/*
 * Drives the notification features through Robolectric against TestBackend's server. Each test
 * seeds server state with backend.api() or server helpers, builds HomeActivity, then checks both
 * the screen and the server's notice records. acceptedRequest and openList are the shared setup
 * steps. The first makes a request to provider 101 and marks it accepted, which leaves one notice
 * on the server. The second opens the notification screen from the drawer and returns its list
 * once the row count matches server.notices. Push paths are driven by hand: the posted
 * notification's content intent is turned into a ReadNotificationActivity launch, and that
 * activity's next intent into a HomeActivity launch.
 */
package com.garsanix.user

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.soloader.SoLoader
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.activities.LoginActivity
import com.garsanix.user.activities.ReadNotificationActivity
import com.garsanix.user.fcm.MyFirebaseInstanceIDService
import com.garsanix.user.fcm.MyFirebaseMessagingService
import com.garsanix.user.fragments.CompletedServiceDetailFragment
import com.garsanix.user.fragments.NotificationDetailsFragment
import com.garsanix.user.fragments.NotificationFragment
import com.garsanix.user.fragments.ProfileDetailsFragment
import com.garsanix.user.fragments.ThreadMessagesFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Job 18: the notification list, reading a notification and the screen it opens, push messages and the push token. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    companion object {
        /**
         * Runs once before any test in the class and puts SoLoader in test mode, so code that
         * loads native libraries through it does not try to load them on the JVM.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own TestBackend
     * instance.
     */
    @get:Rule val backend = TestBackend()
    /**
     * A getter rather than a stored value, so it always reads the current rule's server.
     */
    private val server get() = backend.server
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The body's values are all strings. Provider 101 and category 11 are the values the first
     * test later expects in ProfileDetailsFragment's arguments.
     */
    private fun acceptedRequest(): Int {
        val request = hashMapOf("sp_user_id" to "101", "type" to "request", "category_id" to "11", "rate" to "22.0",
            "recurring_type" to "non_recurring")
        // blockingFirst waits for the first emission, so the request exists on the server before
        // its status is changed.
        val id = backend.api().makerequesttosp(request).blockingFirst().data.request_id
        // The status is set directly on the server rather than through a provider's app.
        server.setRequestStatus(id, "accepted")
        return id
    }

    private fun openList(home: HomeActivity): RecyclerView {
        // performIdentifierAction runs the drawer's handler for nav_notification without a real
        // tap.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_notification, 0)
        val list = await { home.shown<NotificationFragment>() }.requireView().findViewById<RecyclerView>(R.id.rv_notification)
        // Callers index rows right after this, so the list must already hold one row per server
        // notice. With one notice that means waiting for one row.
        waitFor { list.adapter!!.itemCount == server.notices.size }
        return list
    }

    @Test fun aTappedRowIsReadOnTheServerAndOpensTheProvider() {
        backend.loggedIn()
        acceptedRequest()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The unread count is shown in the drawer item's action view, not in a separate widget.
        val badge = home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_notification).actionView as TextView
        // The count is filled in asynchronously, so the test waits for "1" instead of reading it
        // at once.
        waitFor { badge.text == "1" }

        val row = openList(home).rows()[0]
        assertEquals(server.notices.single().msg, row.text(R.id.txt_noti_description))
        // This is checked before the tap: opening the list alone hides the badge. The notice's
        // read flag is only asserted after the click.
        assertEquals(View.GONE, badge.visibility)
        row.performClick()
        val profile = await { home.shown<ProfileDetailsFragment>() }
        // Provider 101 and category 11 come from acceptedRequest's body, passed on through the
        // notice.
        assertEquals(101, profile.requireArguments().getInt("provider_id"))
        assertEquals(11, profile.requireArguments().getInt("cat_id"))
        assertTrue(server.notices.single().read)
    }

    /** An unread support reply opens its thread once, so one Back returns to the list. */
    @Test fun aTappedSupportReplyOpensItsThreadOnce() {
        backend.loggedIn()
        // blockingFirst makes sure the thread exists before the reply is added.
        // threads.keys.single() then requires that exactly one thread exists.
        backend.api().createNewThreadForContactUs(hashMapOf("subject" to "Late provider", "message" to "Nobody came")).blockingFirst()
        server.supportReply(server.threads.keys.single(), "A new provider is on the way")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        openList(home).rows()[0].performClick()
        waitFor { server.notices.single().read && home.shown<ThreadMessagesFragment>() != null }
        // Runs any queued main-thread work, so a second transaction for the same thread would be
        // committed before the fragments are counted.
        ShadowLooper.idleMainLooper()
        // A duplicate add of the thread screen would make this count 2.
        assertEquals(1, home.supportFragmentManager.fragments.count { it is ThreadMessagesFragment })
    }

    /** Pulled offline, the list stops refreshing and shows it is empty; left before its page arrives, the page is let go. */
    @Test fun theListPulledOfflineOrLeftBeforeItsPage() {
        backend.loggedIn()
        acceptedRequest()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        openList(home)
        // The list fragment's root view is read here, after openList has seen its one row.
        val screen = home.shown<NotificationFragment>()!!.requireView()
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_notifications)
        swipe.pullOffline()
        // The list showed one row before the pull. Afterwards the spinner is off and the empty
        // view is visible, even though the server still holds that notice.
        assertFalse(swipe.isRefreshing)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rel_empty_list).visibility)

        val drawer = home.findViewById<NavigationView>(R.id.nav_view).menu
        // The block passes only if rxErrors returns an empty list of Throwables.
        assertEquals(listOf<Throwable>(), rxErrors {
            // The list is reopened and then replaced by home right away.
            // executePendingTransactions after each step makes both changes happen before the
            // reopened list's page can answer.
            drawer.performIdentifierAction(R.id.nav_notification, 0)
            home.supportFragmentManager.executePendingTransactions()
            drawer.performIdentifierAction(R.id.nav_home, 0)
            home.supportFragmentManager.executePendingTransactions()
            settle()
        })
    }

    /** A support reply pushed by the system: its notification's tap reads it and opens the thread in HomeActivity. */
    @Test fun aPushedSupportReplyOpensItsThreadWhenTapped() {
        // Runs before any login, so storing the token does not depend on a logged-in user.
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onNewToken("new")
        // Mode 0 is MODE_PRIVATE. The token is read back under "device_token" from the "pref_user"
        // file.
        assertEquals("new", app.getSharedPreferences("pref_user", 0).getString("device_token", null))

        backend.loggedIn()
        backend.api().createNewThreadForContactUs(hashMapOf("subject" to "Late provider", "message" to "Nobody came")).blockingFirst()
        val thread = server.threads.values.single()
        server.supportReply(thread.id, "A new provider is on the way")
        // The support reply produced exactly one notice, and its id and text feed the push below.
        val notice = server.notices.single()

        // The ids travel as strings, as they would in a push message's data. notification_type
        // selects the support-reply handling.
        val push = Bundle().apply {
            putString("notification_type", "support_reply"); putString("notification_id", notice.id.toString())
            putString("contact_id", thread.id.toString()); putString("title", "Support"); putString("message", notice.msg)
        }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))
        // Exactly one system notification is posted, and its title and text come from the push's
        // title and message.
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Support", shadowOf(shown).contentTitle)
        assertEquals(notice.msg, shadowOf(shown).contentText)

        // savedIntent is the intent the notification's tap would deliver. Building
        // ReadNotificationActivity with it stands in for the tap.
        val tap = shadowOf(shown.contentIntent).savedIntent
        Robolectric.buildActivity(ReadNotificationActivity::class.java, tap).setup()
        val next = nextStarted()
        // The notice is already read before HomeActivity is built, so ReadNotificationActivity
        // itself marks it read.
        assertTrue(server.notices.single().read)
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        val messages = await { home.shown<ThreadMessagesFragment>() }.requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
        // Two rows: the user's opening message (sender side) followed by the support reply
        // (receiver side).
        waitFor { messages.adapter!!.itemCount == 2 }
        assertEquals("Nobody came", messages.rows()[0].text(R.id.tv_text_sender))
        assertEquals("A new provider is on the way", messages.rows()[1].text(R.id.tv_text_reciever))
    }

    /** Each kind of notification opens its own screen (rows already read open straight away); a chat push opens the chat or login. */
    @Test fun eachKindOpensItsScreen() {
        val me = backend.loggedIn()
        val id = acceptedRequest()
        val user = server.users[me.id]!!
        val req = server.requests[id]!!
        // Three notices of different kinds are added for the same user, provider and request. The
        // last argument is 0 for each.
        for (kind in listOf("service_started", "service_completion", "touch_back")) server.notify(user, kind, req.sp, req, 0)
        // Marked read on the server before the activity starts, so no tap waits on a read call.
        server.notices.forEach { it.read = true }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val opened = ArrayList<Fragment>()
        // With recursive set to false, only fragments created directly in HomeActivity's manager
        // are recorded, in creation order.
        home.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, state: Bundle?) { opened += f }
        }, false)
        val list = openList(home)
        // Newest first: touch_back, service_completion, service_started.
        for (row in 0..2) list.rows()[row].performClick()
        // Only fragments with arguments are counted, so any fragment built without arguments is
        // left out of the three.
        waitFor { opened.count { it.arguments != null } >= 3 }
        // Creation order matches click order of rows 0, 1 and 2, which the comment above gives as
        // newest first.
        val (touch, completion, started) = opened.filter { it.arguments != null }.take(3).map { it.javaClass to it.requireArguments() }
        assertEquals(ProfileDetailsFragment::class.java to 101, touch.first to touch.second.getInt("provider_id"))
        // The completed screen receives the request id from acceptedRequest and its
        // "non_recurring" type.
        assertEquals(CompletedServiceDetailFragment::class.java to id, completion.first to completion.second.getInt("request_id"))
        assertEquals("non_recurring", completion.second.getString("recurring"))
        assertEquals(NotificationDetailsFragment::class.java to id, started.first to started.second.getInt("request_id"))

        // A chat push opens the chat for a logged-in user, and login for one who logged off.
        val chat = Intent(app, ReadNotificationActivity::class.java).putExtra("notification_type", "chat").putExtra("senderId", "101")
        // nextStartedActivity returns the intent this ReadNotificationActivity started while being
        // set up.
        val toHome = shadowOf(Robolectric.buildActivity(ReadNotificationActivity::class.java, chat).setup().get()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, toHome.component!!.className)
        assertEquals("101", toHome.getStringExtra("provider_id"))
        // commit writes synchronously, so the next ReadNotificationActivity already sees
        // is_log_off as true.
        GarsanixApplication.pref.edit().putBoolean("is_log_off", true).commit()
        val toLogin = shadowOf(Robolectric.buildActivity(ReadNotificationActivity::class.java, chat).setup().get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        // The two chat launches left no notice unread, including the three marked read before.
        assertFalse(server.notices.any { !it.read })
    }
}
