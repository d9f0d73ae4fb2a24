/*
 * Robolectric tests of the chat screens, where the test writes Firebase data directly to act as
 * the provider's side. Recent-chat rows and provider details feed the history, and messages pushed
 * under a conversation key appear in the open chat. Screens are reached through the navigation
 * drawer or a chat notification intent, and each test waits for their asynchronous data with await
 * and waitFor. Photos go through the gallery and cropper helpers to SendImageActivity, whose
 * result the test delivers itself.
 */
package com.garsanix.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.soloader.SoLoader
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.activities.SendImageActivity
import com.garsanix.user.activities.ViewChatImageActivity
import com.garsanix.user.adapter.ChatAdapter
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRecentChatModel
import com.garsanix.user.fragments.ChatFragment
import com.garsanix.user.fragments.ChatHistoryFragment
import com.garsanix.user.fragments.HomeFragment
import com.garsanix.user.models.DummyMessages
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 17: chat with a provider (text and photo) and the chat history, with the Firebase stand-in playing the provider's app. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    companion object {
        /**
         * Puts SoLoader in test mode, so no native library loads under Robolectric.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    @get:Rule val backend = TestBackend()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The root of the database, read afresh on each use.
     */
    private val db get() = FirebaseDatabase.getInstance().reference

    /**
     * Clears the whole database before each test, so no chat from an earlier test shows in the
     * history.
     */
    @Before fun emptyFirebase() { db.setValue(null) }

    @Test fun historyRowOpensTheChatThatSendsTextAndShowsTheProvidersPhoto() {
        val me = backend.loggedIn()
        db.child("USERSDETAILS/PROVIDER/101").setValue(FirebaseCustomerModel("Maria Lopez", backend.server.image("sp-101"), 1))
        // A recent chat between the logged-in customer and provider 101. Its last field, 2, is
        // what the unread badge shows below.
        db.child("RECENTCHAT/CUSTOMER/${me.id}/101").setValue(FirebaseRecentChatModel("See you at 9", 1, me.id, 101, 1700000000000L, 2))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        home.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu
            .performIdentifierAction(R.id.nav_chat_history, 0)
        // await returns the history fragment only once its view exists, so its list can be read.
        val history = await { home.shown<ChatHistoryFragment>() }.list(R.id.rv_chat_history)
        waitFor { history.adapter!!.itemCount == 1 }
        assertEquals("Maria Lopez", history.rows()[0].text(R.id.txt_name))
        assertEquals("2", history.rows()[0].text(R.id.txt_unread_count))

        history.rows()[0].performClick()
        val chat = await { home.shown<ChatFragment>() }
        // The title fills in once the provider's name has been read from USERSDETAILS.
        waitFor { chat.requireView().text(R.id.toolbar_title) == "Maria Lopez" }
        chat.requireView().findViewById<TextView>(R.id.et_message).text = "Can you come at 9?"
        chat.requireView().findViewById<View>(R.id.iv_send).performClick()
        val messages = chat.list(R.id.rv_chat)
        waitFor { messages.adapter!!.itemCount == 1 }
        assertEquals("Can you come at 9?", messages.rows()[0].text(R.id.tv_text_sender))
        assertEquals("", chat.requireView().text(R.id.et_message))

        val photo = backend.server.image("garden")
        // Pushing under the provider-then-customer key adds an incoming photo message, with its
        // timestamp set by the database.
        db.child("MESSAGE/101_${me.id}").push()
            .setValue(FirebaseMessageModel(true, "image", 2, 101, me.id, photo, photo, ServerValue.TIMESTAMP))
        waitFor { messages.adapter!!.itemCount == 2 }
        // The new row has the received-photo image view, so the message was laid out as a received
        // photo.
        assertNotNull(messages.rows()[1].findViewById(R.id.sdv_receiver))
        messages.rows()[1].performClick()
        val viewer = nextStarted(ViewChatImageActivity::class.java)
        assertEquals(photo, viewer.getStringExtra("image_url"))
        Robolectric.buildActivity(ViewChatImageActivity::class.java, viewer).setup()
    }

    /** A new message in an older chat moves that chat to the top; the other chats keep their order. */
    @Test fun aNewMessageMovesItsChatToTheTopOfTheHistory() {
        val me = backend.loggedIn()
        for (id in 101..103) {
            db.child("USERSDETAILS/PROVIDER/$id").setValue(FirebaseCustomerModel("Provider $id", "", 1))
            // Timestamps rise with the id, so provider 103 has the newest chat.
            db.child("RECENTCHAT/CUSTOMER/${me.id}/$id").setValue(FirebaseRecentChatModel("Hi", 1, me.id, id, 1700000000000L + id, 0))
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_chat_history, 0)
        val history = await { home.shown<ChatHistoryFragment>() }.list(R.id.rv_chat_history)
        waitFor { history.adapter!!.itemCount == 3 }

        // Rewriting provider 101's row with a later timestamp than the others makes it the newest
        // chat.
        db.child("RECENTCHAT/CUSTOMER/${me.id}/101").setValue(FirebaseRecentChatModel("Later", 1, me.id, 101, 1700000009000L, 1))
        // The order settles asynchronously, so the test waits for the moved chat before checking
        // all rows.
        waitFor { history.rows().last().text(R.id.txt_name) == "Provider 101" }
        // The last row shows on top.
        assertEquals(listOf("Provider 102", "Provider 103", "Provider 101"), history.rows().map { it.text(R.id.txt_name) })
    }

    /** The user leaves the chat history (no chats yet) before Firebase answers: nothing breaks. */
    @Test fun leavingAnEmptyChatHistoryBeforeItLoads() {
        backend.loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.nav_chat_history, 0)
        // Runs the add so that the history screen exists, and its Firebase read is out, before the
        // user moves on.
        home.supportFragmentManager.executePendingTransactions()
        menu.performIdentifierAction(R.id.nav_home, 0)
        home.supportFragmentManager.executePendingTransactions()
        // The test passes once the home screen shows without a crash from the late empty answer.
        waitFor { home.shown<HomeFragment>() != null }
    }

    /** A received photo gets the photo row. */
    @Test fun chatAdapterShowsAReceivedPhotoInThePhotoRow() {
        val list = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            // The adapter gets one message and a click handler that does nothing. rows() then
            // binds that message.
            adapter = ChatAdapter(arrayListOf(DummyMessages(2, 2, R.drawable.pin_green, "", "9:00 AM"))) {}
        }
        assertEquals("9:00 AM", list.rows()[0].text(R.id.tv_image_receiver_time))
    }

    /** A photo from the gallery goes through the cropper to the send screen, whose S3 upload fails offline here. */
    @Test fun aPickedPhotoIsCroppedAndSentOnlyOnceUploaded() {
        backend.loggedIn()
        db.child("USERSDETAILS/PROVIDER/101").setValue(FirebaseCustomerModel("Maria Lopez", "", 1))
        // A chat push tapped: ReadNotificationActivity hands HomeActivity the sender as provider_id.
        val tapped = Intent(app, HomeActivity::class.java).putExtra("notification_type", "chat").putExtra("provider_id", "101")
        val home = Robolectric.buildActivity(HomeActivity::class.java, tapped).setup().get()
        val chat = await { home.shown<ChatFragment>() }

        // Grants storage permissions, taps the image button, picks a gallery picture and confirms
        // the crop.
        home.pickAndCropPhoto(chat.requireView().findViewById(R.id.iv_send_image))
        val sendIntent = nextStarted(SendImageActivity::class.java)
        val send = Robolectric.buildActivity(SendImageActivity::class.java, sendIntent).setup().get()
        send.findViewById<View>(R.id.btn_send_image).performClick()
        // The upload has to fail offline first, hence the longer 30-second wait for the alert.
        assertEquals(app.getString(R.string.something_went_wrong), alertText(seconds = 30))
        // After the failure, the send screen stays open and nothing is added to the chat.
        assertFalse(send.isFinishing)
        assertEquals(0, chat.list(R.id.rv_chat).adapter!!.itemCount)

        // Once uploaded, the send screen returns the model with its urls: the chat sends it as a photo message.
        val uploaded = Gson().fromJson(sendIntent.getStringExtra("firebase_message_model"), FirebaseMessageModel::class.java)
        uploaded.imageUrl = "https://s3.example/garden.jpg"
        uploaded.imageThumbUrl = "https://s3.example/garden_thumb.jpg"
        // Delivers the send screen's result to HomeActivity, from where it must reach the chat.
        shadowOf(home).receiveResult(sendIntent, Activity.RESULT_OK, Intent().putExtra("firebase_message_model", Gson().toJson(uploaded)))
        val messages = chat.list(R.id.rv_chat)
        waitFor { messages.adapter!!.itemCount == 1 }
        messages.rows()[0].performClick()
        // Tapping the photo message opens the viewer with the uploaded image url.
        assertEquals("https://s3.example/garden.jpg", nextStarted(ViewChatImageActivity::class.java).getStringExtra("image_url"))
    }

    /** The activity is recreated (a rotation) while the camera is open, then the camera answers. */
    @Test fun aCameraAnswerAfterTheChatIsRecreated() {
        backend.loggedIn()
        db.child("USERSDETAILS/PROVIDER/101").setValue(FirebaseCustomerModel("Maria Lopez", "", 1))
        val tapped = Intent(app, HomeActivity::class.java).putExtra("notification_type", "chat").putExtra("provider_id", "101")
        val screen = Robolectric.buildActivity(HomeActivity::class.java, tapped).setup()
        await { screen.get().shown<ChatFragment>() }
        // recreate destroys the activity and builds a new one with a new chat screen. That screen
        // then gets a result with no data, and the test passes if handling it doesn't throw.
        screen.recreate()
        // The camera (request 100) was opened by the chat screen the recreate replaced.
        await { screen.get().shown<ChatFragment>() }.onActivityResult(100, Activity.RESULT_OK, null)
    }
}

/**
 * requireView throws if the fragment's view doesn't exist yet, so callers await the fragment
 * first.
 */
private fun Fragment.list(id: Int): RecyclerView = requireView().findViewById(id)
