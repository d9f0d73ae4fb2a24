package com.garsanix.user

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.activities.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** What the tests of the home side share: HomeActivity as login leaves it, its top screen, list rows, polling. */
object HomeScreens {
    private val opened = ArrayList<ActivityController<HomeActivity>>()

    fun open(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().also { opened += it }.get()

    /** Closes what [open] started, so that no screen of one test goes on listening (Firebase, bus) in the next. */
    fun closeAll() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** Idles the main looper until [ok] holds (the Rx calls answer on it), at most 10 s. */
    fun waitFor(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (ok()) return
            check(System.currentTimeMillis() < until) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The screen the user sees: the fragment added last to frameContainer. */
    val HomeActivity.top: Fragment get() = supportFragmentManager.fragments.last()

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Lays the list out tall enough to bind every row (as scrolling to its end would) and gives the rows. */
    fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }
}
