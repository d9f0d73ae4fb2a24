package com.garsanix.user

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.garsanix.server.GarsanixServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command's host (README: Start): runs the app as a device would, under Robolectric. It starts the
 * backend stand-in on a free localhost port, points the app at it, launches the manifest's launcher activity,
 * lets the splash's timer run, then prints the screen that shows and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        /**
         * Puts SoLoader in test mode so it skips loading native libraries on the JVM.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @Test fun start() {
        val server = GarsanixServer()
        server.start()
        System.setProperty("garsanix.base_url", server.baseUrl)
        println("Backend stand-in at ${server.baseUrl}")
        val app = RuntimeEnvironment.getApplication()
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var next = shadowOf(splash).nextStartedActivity
        // Gives the splash up to ten seconds to start the next screen.
        val until = System.currentTimeMillis() + 10_000
        while (next == null && System.currentTimeMillis() < until) {
            Thread.sleep(100)
            // Each pass sleeps 100 ms and then runs the main looper's queued work, so the splash's
            // posted timer can fire.
            ShadowLooper.idleMainLooper()
            next = shadowOf(splash).nextStartedActivity
        }
        // If nothing was started before the deadline, the splash itself is reported.
        val screen = if (next == null) splash else launch(next)
        ShadowLooper.idleMainLooper()
        println("Screen: ${screen.javaClass.name}")
        texts(screen.window.decorView).forEach { println("  $it") }
        val root = screen.window.decorView
        // Lays out the decor view at exactly 480 by 800 so the drawing matches the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${png.absolutePath}")
        server.stop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /**
     * Walks the views depth first in child order and skips any view that is not shown, with all
     * its children; a TextView gives its text, or its hint when the text is empty, and blank
     * results are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString() ?: "" }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
