package com.garsanix.user

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garsanix.user.activities.HomeActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.theartofdev.edmodo.cropper.CropImageActivity
import io.reactivex.plugins.RxJavaPlugins
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** What the tests of the home side share: HomeActivity as login leaves it and its top screen. */
object HomeScreens {
    private val opened = ArrayList<ActivityController<HomeActivity>>()

    /**
     * setup() runs create, start and resume; the controller is kept for closeAll().
     */
    fun open(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().also { opened += it }.get()

    /** Closes what [open] started, so that no screen of one test goes on listening (Firebase, bus) in the next. */
    fun closeAll() {
        // Steps down in lifecycle order so that onPause and onStop run before onDestroy.
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** The screen the user sees: the fragment added last to frameContainer. */
    val HomeActivity.top: Fragment get() = supportFragmentManager.fragments.last()
}

// What all the tests share: polling, the screens started, dialogs, views.

internal fun app() = RuntimeEnvironment.getApplication()

/** Idles the main looper until [ok] holds (Rx answers arrive from OkHttp's threads), for up to [seconds]. */
internal fun waitFor(what: String = "a condition", seconds: Int = 10, ok: () -> Boolean) {
    // With the default 10 seconds, the deadline is 10,000 ms from now.
    val until = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // Posted main-thread work runs before each check, or answers delivered to the looper would
        // never be seen.
        ShadowLooper.idleMainLooper()
        if (ok()) return
        // Checked after ok(), so a condition met right at the deadline still passes.
        check(System.currentTimeMillis() < until) { "Timed out waiting for $what" }
        // About 500 polls in 10 seconds; the sleep gives OkHttp's threads time to deliver.
        Thread.sleep(20)
    }
}

/** The errors the app's Rx callbacks throw while [steps] run (RxJava hands them to the thread, which only prints them; on a device they crash the app). */
internal fun rxErrors(steps: () -> Unit): List<Throwable> {
    val errors = ArrayList<Throwable>()
    RxJavaPlugins.setErrorHandler { errors += it }
    // The handler is reset even if a step throws, so later tests get RxJava's default again.
    try { steps() } finally { RxJavaPlugins.reset() }
    return errors
}

/** Idles the main looper for a second while answers arrive. */
internal fun settle() = repeat(50) { Thread.sleep(20); ShadowLooper.idleMainLooper() }

/** What [get] gives, once it gives something. */
internal fun <T> await(get: () -> T?): T {
    var value: T? = null
    // get() runs once per poll; the first non-null value ends the wait.
    waitFor { get().also { value = it } != null }
    return value!!
}

/** The next activity started since the last call that [matches] (by default any screen, not a permission request), or null. */
internal fun startedScreen(matches: (Intent) -> Boolean = { it.component != null }): Intent? =
    generateSequence { shadowOf(app()).nextStartedActivity }.firstOrNull(matches)

/** The same, once one starts; the ones started before it are passed over. */
internal fun nextStarted(matches: (Intent) -> Boolean = { it.component != null }): Intent = await { startedScreen(matches) }

internal fun nextStarted(screen: Class<out Activity>) = nextStarted { it.component?.className == screen.name }

/** The last dialog [owner] shows, if any (a call left over from an earlier test may still show one of its own). */
internal fun shown(owner: Activity): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && ownerOf(it.context) === owner }

/**
 * Unwraps ContextWrappers until an Activity or a context that wraps nothing.
 */
private tailrec fun ownerOf(context: Context): Context =
    if (context is Activity || context !is ContextWrapper) context else ownerOf(context.baseContext)

/** The last alert showing, of [owner] if one is given. */
internal fun alert(owner: Activity? = null): AlertDialog? = ShadowDialog.getShownDialogs()
    .lastOrNull { it is AlertDialog && it.isShowing && (owner == null || ownerOf(it.context) === owner) } as AlertDialog?

/** The message of the alert (of [owner]), once one shows. */
internal fun alertText(owner: Activity? = null, seconds: Int = 10): String {
    waitFor("an alert", seconds) { alert(owner) != null }
    // Looks the alert up again, so a newer alert shown in between gives its text.
    return alert(owner)!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
}

internal fun pressOk(owner: Activity? = null) = await { alert(owner) }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

/** The last screen of type [T] added to the activity, once its view is made. */
internal inline fun <reified T : Fragment> HomeActivity.shown(): T? =
    supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()?.takeIf { it.view != null }

internal fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Lays the list out tall enough to bind every row (as scrolling to its end would) and gives the rows. */
internal fun RecyclerView.rows(): List<View> {
    // Lays out 1080 × 20000 px; rows below 20000 px stay unbound and the !! below throws.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
}

/**
 * Depth-first, returns the first TextView whose text matches exactly.
 */
private fun View.withText(text: String): View? =
    if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

/** A pull on the list, as SwipeRefreshLayout ends one: spinning, then its listener. */
internal fun SwipeRefreshLayout.pull() {
    isRefreshing = true
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** The same with the device offline. */
internal fun SwipeRefreshLayout.pullOffline() {
    val connectivity = app().getSystemService(ConnectivityManager::class.java)
    val online = connectivity.activeNetworkInfo
    shadowOf(connectivity).setActiveNetworkInfo(null)
    // The saved network is restored even if the pull throws, so later steps run online.
    try { pull() } finally { shadowOf(connectivity).setActiveNetworkInfo(online) }
}

/** Taps [button], picks "Gallery" and a new picture there (the gallery's part). */
internal fun Activity.pickPhoto(button: View) {
    // Granted up front so no permission request interrupts the pick.
    shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    button.performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
    val pick = nextStarted { it.action == Intent.ACTION_PICK }
    val picked = File(cacheDir, "picked.png")
    // An 80 × 60 PNG; PNG is lossless, so the quality of 100 has no effect.
    picked.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    shadowOf(this).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
}

/** The same, and the picture is cropped (the cropper's part). */
internal fun Activity.pickAndCropPhoto(button: View) {
    pickPhoto(button)
    val cropIntent = nextStarted(CropImageActivity::class.java)
    val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
    // Taps the view showing the platform's "OK" text; throws if the cropper shows none.
    crop.window.decorView.withText(app().getString(android.R.string.ok))!!.performClick()
    // Hands the cropper's result back to this activity, as its finishing would.
    shadowOf(this).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
}

/** The Firebase stand-in's data at [path], read once as the app reads it. */
internal fun firebase(path: String): DataSnapshot {
    var read: DataSnapshot? = null
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { read = snapshot }
        // A cancelled read leaves read null, so await() times out after 10 seconds.
        override fun onCancelled(error: DatabaseError) {}
    })
    return await { read }
}
