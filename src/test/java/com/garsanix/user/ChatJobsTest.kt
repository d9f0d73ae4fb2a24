package com.garsanix.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.facebook.soloader.SoLoader
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.activities.SendImageActivity
import com.garsanix.user.activities.ViewChatImageActivity
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRecentChatModel
import com.garsanix.user.fragments.ChatFragment
import com.garsanix.user.fragments.ChatHistoryFragment
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Job 17: chat with a provider (text and photo) and the chat history, with the Firebase stand-in playing the provider's app. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @get:Rule val backend = TestBackend()
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance().reference

    @Before fun emptyFirebase() { db.setValue(null) }

    @Test fun historyRowOpensTheChatThatSendsTextAndShowsTheProvidersPhoto() {
        val me = backend.loggedIn()
        db.child("USERSDETAILS/PROVIDER/101").setValue(FirebaseCustomerModel("Maria Lopez", backend.server.image("sp-101"), 1))
        db.child("RECENTCHAT/CUSTOMER/${me.id}/101").setValue(FirebaseRecentChatModel("See you at 9", 1, me.id, 101, 1700000000000L, 2))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        home.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu
            .performIdentifierAction(R.id.nav_chat_history, 0)
        val history = await { home.shown<ChatHistoryFragment>() }.list(R.id.rv_chat_history)
        until { history.adapter!!.itemCount == 1 }
        assertEquals("Maria Lopez", history.row(0).text(R.id.txt_name))
        assertEquals("2", history.row(0).text(R.id.txt_unread_count))

        history.row(0).performClick()
        val chat = await { home.shown<ChatFragment>() }
        until { chat.requireView().text(R.id.toolbar_title) == "Maria Lopez" }
        chat.requireView().findViewById<TextView>(R.id.et_message).text = "Can you come at 9?"
        chat.requireView().findViewById<View>(R.id.iv_send).performClick()
        val messages = chat.list(R.id.rv_chat)
        until { messages.adapter!!.itemCount == 1 }
        assertEquals("Can you come at 9?", messages.row(0).text(R.id.tv_text_sender))
        assertEquals("", chat.requireView().text(R.id.et_message))

        val photo = backend.server.image("garden")
        db.child("MESSAGE/101_${me.id}").push()
            .setValue(FirebaseMessageModel(true, "image", 2, 101, me.id, photo, photo, ServerValue.TIMESTAMP))
        until { messages.adapter!!.itemCount == 2 }
        messages.row(1).performClick()
        val viewer = home.started(ViewChatImageActivity::class.java)
        assertEquals(photo, viewer.getStringExtra("image_url"))
        Robolectric.buildActivity(ViewChatImageActivity::class.java, viewer).setup()
    }

    /** A photo from the gallery goes through the cropper to the send screen, whose S3 upload fails offline here. */
    @Test fun aPickedPhotoIsCroppedAndSentOnlyOnceUploaded() {
        backend.loggedIn()
        db.child("USERSDETAILS/PROVIDER/101").setValue(FirebaseCustomerModel("Maria Lopez", "", 1))
        // A chat push tapped: ReadNotificationActivity hands HomeActivity the sender as provider_id.
        val tapped = Intent(app, HomeActivity::class.java).putExtra("notification_type", "chat").putExtra("provider_id", "101")
        val home = Robolectric.buildActivity(HomeActivity::class.java, tapped).setup().get()
        val chat = await { home.shown<ChatFragment>() }

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        chat.requireView().findViewById<View>(R.id.iv_send_image).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = home.started { it.action == Intent.ACTION_PICK }
        val picked = File(app.cacheDir, "garden.png")
        picked.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val cropIntent = home.started(CropImageActivity::class.java)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        crop.window.decorView.withText(app.getString(android.R.string.ok))!!.performClick()
        shadowOf(home).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        val sendIntent = home.started(SendImageActivity::class.java)
        val send = Robolectric.buildActivity(SendImageActivity::class.java, sendIntent).setup().get()
        send.findViewById<View>(R.id.btn_send_image).performClick()
        until(30) { alertText() == app.getString(R.string.something_went_wrong) }
        assertFalse(send.isFinishing)
        assertEquals(0, chat.list(R.id.rv_chat).adapter!!.itemCount)

        // Once uploaded, the send screen returns the model with its urls: the chat sends it as a photo message.
        val uploaded = Gson().fromJson(sendIntent.getStringExtra("firebase_message_model"), FirebaseMessageModel::class.java)
        uploaded.imageUrl = "https://s3.example/garden.jpg"
        uploaded.imageThumbUrl = "https://s3.example/garden_thumb.jpg"
        shadowOf(home).receiveResult(sendIntent, Activity.RESULT_OK, Intent().putExtra("firebase_message_model", Gson().toJson(uploaded)))
        val messages = chat.list(R.id.rv_chat)
        until { messages.adapter!!.itemCount == 1 }
        messages.row(0).performClick()
        assertEquals("https://s3.example/garden.jpg", home.started(ViewChatImageActivity::class.java).getStringExtra("image_url"))
    }
}

private inline fun <reified T : Fragment> HomeActivity.shown(): T? =
    supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()?.takeIf { it.view != null }

private fun Fragment.list(id: Int): RecyclerView = requireView().findViewById(id)

private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

private fun RecyclerView.row(i: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

private fun View.withText(text: String): View? =
    if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

private fun alertText(): String? =
    (ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing })?.findViewById<TextView>(android.R.id.message)?.text?.toString()

private fun until(seconds: Int = 10, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        ShadowLooper.idleMainLooper()
        if (ok()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

private fun <T> await(get: () -> T?): T {
    var value: T? = null
    until { get().also { value = it } != null }
    return value!!
}

/** The next activity started from [this] that [matches], skipping others (such as Robolectric's permission screen). */
private fun android.app.Activity.started(matches: (android.content.Intent) -> Boolean): android.content.Intent =
    await { generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull(matches) }

private fun android.app.Activity.started(cls: Class<*>) = started { it.component?.className == cls.name }
