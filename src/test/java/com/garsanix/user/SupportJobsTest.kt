package com.garsanix.user

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.soloader.SoLoader
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.fragments.ContactUsFragment
import com.garsanix.user.fragments.SettingFragment
import com.garsanix.user.fragments.ThreadListFragment
import com.garsanix.user.fragments.ThreadMessagesFragment
import com.google.android.material.navigation.NavigationView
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
import org.robolectric.shadows.ShadowLooper

/** Job 19: support threads from the settings screen, a new thread, its messages and a reply; the server's supportReply plays support staff. */
@RunWith(RobolectricTestRunner::class)
class SupportJobsTest {
    companion object {
        /**
         * Puts SoLoader in test mode so it skips loading native libraries on the JVM.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    /**
     * Before each test this rule starts a fresh server and points the app at it; after each test
     * it stops the server.
     */
    @get:Rule val backend = TestBackend()
    private val server get() = backend.server
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openThreads(): Pair<HomeActivity, ThreadListFragment> {
        // Signs a user up and stores them as logged in before HomeActivity is built, so the home
        // screen starts with that session.
        backend.loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        await { home.shown<SettingFragment>() }.requireView().findViewById<View>(R.id.txt_contact_us).performClick()
        return home to await { home.shown<ThreadListFragment>() }
    }

    /**
     * Fills both fields and presses submit without waiting, so callers decide when answers and
     * alerts are read.
     */
    private fun ContactUsFragment.submit(subject: String, message: String) {
        requireView().findViewById<TextView>(R.id.et_subject).text = subject
        requireView().findViewById<TextView>(R.id.et_msg).text = message
        requireView().findViewById<View>(R.id.btn_submit).performClick()
    }

    /** Leaves for the home screen at once, before any answer can arrive, then lets the answers come. */
    private fun leaveThenWait(home: HomeActivity) {
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_home, 0)
        // Runs the fragment change at once, so the form or the settings screen is already gone
        // before settle lets the pending answers be delivered.
        home.supportFragmentManager.executePendingTransactions()
        settle()
    }

    @Test fun aNewThreadIsListedAndItsReplyShows() {
        val (home, threads) = openThreads()
        // A new user has no threads, so the empty-state view must show before anything is created.
        waitFor { threads.requireView().findViewById<View>(R.id.rel_empty_list).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_thread_created), threads.requireView().text(R.id.txt_empty_view))

        threads.requireView().findViewById<View>(R.id.iv_create_thread).performClick()
        await { home.shown<ContactUsFragment>() }.submit("Late provider", "Nobody came at 9")
        assertEquals("Your message has been sent, we will get back to you soon", alertText())
        pressOk()

        val list = threads.requireView().findViewById<RecyclerView>(R.id.rv_thread_list)
        // Waits for two things together: the form has closed and the list now holds exactly the
        // new thread.
        waitFor { home.shown<ContactUsFragment>() == null && list.adapter!!.itemCount == 1 }
        assertEquals("Late provider", list.rows()[0].text(R.id.txt_thread_name))
        assertEquals("Nobody came at 9", list.rows()[0].text(R.id.txt_thread_description))

        // single() also asserts that the server holds exactly one thread before support staff's
        // reply is added to it.
        server.supportReply(server.threads.keys.single(), "A new provider is on the way")
        list.rows()[0].performClick()
        val thread = await { home.shown<ThreadMessagesFragment>() }.requireView()
        assertEquals("Late provider", thread.text(R.id.toolbar_title))
        val messages = thread.findViewById<RecyclerView>(R.id.rv_thread_msg)
        // Two messages: the user's first message plus the reply.
        waitFor { messages.adapter!!.itemCount == 2 }
        thread.findViewById<TextView>(R.id.et_message).text = "Thank you"
        thread.findViewById<View>(R.id.iv_send).performClick()
        waitFor { messages.adapter!!.itemCount == 3 }
        // A row holds either a sender text or a receiver text, so each row is read from whichever
        // one it has.
        assertEquals(listOf("Nobody came at 9", "A new provider is on the way", "Thank you"),
            messages.rows().map { r -> (r.findViewById<TextView>(R.id.tv_text_sender) ?: r.findViewById(R.id.tv_text_reciever)).text.toString() })
        // The input is cleared after a successful send.
        assertEquals("", thread.text(R.id.et_message))
    }

    /** A thread the server refuses (here one it does not know) stops loading, on first load and on a pull. */
    @Test fun aRefusedThreadStopsLoading() {
        val (home, _) = openThreads()
        // The id 999 matches no thread on the server, so every load of this fragment is refused.
        val thread = ThreadMessagesFragment().apply { arguments = Bundle().apply { putString("thread_id", "999") } }
        home.supportFragmentManager.beginTransaction().addToBackStack(null).add(R.id.frameContainer, thread).commit()
        assertEquals("Thread not found", alertText())
        pressOk()
        // After the refusal, the progress bar must be hidden rather than left spinning.
        assertEquals(View.GONE, thread.requireView().findViewById<View>(R.id.pb_messages).visibility)
        val swipe = thread.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg)
        swipe.pull()
        assertEquals("Thread not found", alertText())
        // A pull that ends in the same refusal must also stop the refresh indicator.
        assertFalse(swipe.isRefreshing)
    }

    /** The contact form, or a setting, left before the server answers: the answer is let go. */
    @Test fun contactUsOrASettingLeftBeforeTheAnswer() {
        val (home, threads) = openThreads()
        threads.requireView().findViewById<View>(R.id.iv_create_thread).performClick()
        val form = await { home.shown<ContactUsFragment>() }
        // rxErrors collects any error RxJava could deliver to no one while the block runs; an
        // empty list means leaving the form early caused none.
        assertEquals(listOf<Throwable>(), rxErrors { form.submit("Late provider", "Nobody came at 9"); leaveThenWait(home) })
        // The request still completes on the server even though the form was left.
        assertEquals(1, server.threads.size)

        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        val settings = await { home.shown<SettingFragment>() }
        // With the server stopped, the setting's request fails, and that failure must not surface
        // as an undelivered error once the screen is gone.
        server.stop()
        assertEquals(listOf<Throwable>(), rxErrors {
            settings.requireView().findViewById<SwitchCompat>(R.id.switch_auto_start).performClick()
            leaveThenWait(home)
        })
    }

    /** The subject is checked before the message; nothing reaches the server until both are filled. */
    @Test fun contactUsNeedsASubjectAndAMessage() {
        val (home, threads) = openThreads()
        threads.requireView().findViewById<View>(R.id.iv_create_thread).performClick()
        val form = await { home.shown<ContactUsFragment>() }
        // A subject or message made only of spaces counts as empty, and the subject is checked
        // first.
        for ((subject, message, error) in listOf(Triple("  ", "Nobody came", R.string.val_enter_subject), Triple("Late", " ", R.string.val_enter_message))) {
            form.submit(subject, message)
            assertEquals(app.getString(error), alertText())
            pressOk()
        }
        // Runs any queued main-thread work, so a request that was wrongly sent would already have
        // reached the server.
        ShadowLooper.idleMainLooper()
        assertTrue(server.threads.isEmpty())
    }
}
