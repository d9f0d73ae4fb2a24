/*
 * Checks what FirebaseHelper writes to the Realtime Database for chat messages, recent-chat
 * entries and a customer's online status, by reading the same paths back through listeners. logIn
 * stores a user that has only an id, and FirebaseHelper's paths then use that id as the current
 * customer. watch collects every snapshot a query delivers. Listener callbacks arrive on the main
 * looper, so each write step is followed by ShadowLooper.idleMainLooper before the collected
 * snapshots are read.
 */
package com.garsanix.user.firebasedb

import com.facebook.soloader.SoLoader
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRecentChatModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.utils.GarsanixUtils
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FirebaseHelperTest {
    companion object {
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()
    }

    private fun logIn(id: Int) {
        // Parses a user from JSON that holds just the id, so every other field keeps its default,
        // and stores that user as logged in.
        val user = Gson().fromJson("""{"id":$id}""", SignUpModelData::class.java)
        GarsanixApplication.loginUser(user, GarsanixApplication.pref, true)
    }

    /** Every value the query has had since now, as the app's listeners get them. */
    private fun watch(query: Query): List<DataSnapshot> {
        // The list is returned at once and keeps growing as snapshots arrive, so callers read it
        // only after idling the looper.
        val seen = ArrayList<DataSnapshot>()
        query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { seen.add(snapshot) }
            // Cancellation is ignored; a refused read would just leave the list short.
            override fun onCancelled(error: DatabaseError) {}
        })
        return seen
    }

    @Test fun aNewMessageIsStoredAndCountedInTheRecentChats() {
        logIn(41)
        val providerId = 7
        val chatHistory = ArrayList<String>()
        // Records child events on the customer's own recent-chat list by key, to show whether an
        // entry was created or updated.
        FirebaseHelper.recenChatRef.orderByChild("timestamp").addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) { chatHistory.add("added " + snapshot.key) }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) { chatHistory.add("changed " + snapshot.key) }
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        })
        // The provider's entry for this customer sits at
        // RECENTCHAT/PROVIDER/<provider>/<customer>, here 7 and then 41.
        val providerEntry = watch(FirebaseDatabase.getInstance().reference.child("RECENTCHAT/PROVIDER/7/41"))

        for (text in listOf("Hello", "Are you free today?")) {
            // ServerValue.TIMESTAMP is a placeholder that the database replaces with the write
            // time, which is why the stored timestamp is checked to be a Long.
            val message = FirebaseMessageModel(false, text, 1, 41, providerId, "", "", ServerValue.TIMESTAMP)
            FirebaseHelper.addRecentChatEntryReceiver(message, providerId)
            FirebaseHelper.addRecentChatEntryCustomer(message, providerId)
            // With customer 41 logged in, createChatPair(7) names the chat the test later reads as
            // "7_41".
            FirebaseHelper.addNewMessage(message, GarsanixUtils.createChatPair(providerId))
        }
        ShadowLooper.idleMainLooper()

        // Watching starts after the writes, so the last snapshot holds both messages in the order
        // they were written.
        val messages = watch(FirebaseHelper.getMessagesRef("7_41"))
        ShadowLooper.idleMainLooper()
        val stored = messages.last().children.map { it.getValue(FirebaseMessageModel::class.java)!! }
        assertEquals(listOf("Hello", "Are you free today?"), stored.map { it.message })
        assertTrue(stored[0].timestamp is Long)
        assertFalse(stored[0].isProvider)
        assertEquals(listOf(41, providerId), listOf(stored[0].senderId, stored[0].receiverId))

        // The provider's entry counts both messages as unread; the customer's own entry names the provider.
        val unread = providerEntry.last().getValue(FirebaseRecentChatModel::class.java)!!
        // Two messages give an unread count of 2, and the entry keeps the text of the latest one.
        assertEquals(2, unread.unreadCount)
        assertEquals("Are you free today?", unread.message)
        assertEquals(41, unread.receiverId)
        // The first message adds the entry under key 7 and the second only changes it, so exactly
        // one add and one change are seen.
        assertEquals(listOf("added 7", "changed 7"), chatHistory)
        val own = watch(FirebaseHelper.recenChatRef)
        ShadowLooper.idleMainLooper()
        val entry = own.last().child("7").getValue(FirebaseRecentChatModel::class.java)!!
        assertEquals(7, entry.receiverId)
        // The sender's own entry counts nothing as unread.
        assertEquals(0, entry.unreadCount)
    }

    @Test fun theOnlineStatusWrittenAtLoginReadsBack() {
        logIn(52)
        val status = watch(FirebaseDatabase.getInstance().reference.child("USERSDETAILS/CUSTOMER/52"))

        FirebaseHelper.addNewUser(52, FirebaseCustomerModel("Ana Ruiz", "http://img/52.png", 1))
        ShadowLooper.idleMainLooper()
        assertEquals(1, status.last().getValue(FirebaseCustomerModel::class.java)!!.isOnline)

        // Only the flag changes: the name and picture read back unchanged, with isOnline set to 0.
        FirebaseHelper.setOnlineStatus(0)
        ShadowLooper.idleMainLooper()
        assertEquals(FirebaseCustomerModel("Ana Ruiz", "http://img/52.png", 0), status.last().getValue(FirebaseCustomerModel::class.java))
        // The first snapshot came before addNewUser, when the path held nothing.
        assertFalse(status.first().exists())
    }
}
