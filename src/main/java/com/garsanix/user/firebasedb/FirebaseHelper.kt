/*
 * Keeps one lazily created Firebase Realtime Database root reference and builds every path from it
 * under fixed node names: request nodes, customer and provider details, recent-chat summaries,
 * message threads and a push queue. Callers either write through these helpers or take back a
 * DatabaseReference to attach their own listeners. Recent-chat summaries are changed inside
 * transactions so that each change reads the stored model and writes it back. Several helpers key
 * their paths by the id returned from GarsanixApplication.getLoggedInUser, so the result depends
 * on which user is stored when the call is made.
 */
package com.garsanix.user.firebasedb

import android.util.Log

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRecentChatModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRequestModel

class FirebaseHelper {


    companion object {
        /**
         * Cached root reference; it stays null until baseRef is first read.
         */
        private  var firebase: DatabaseReference? = null

        private const val NODE_REQUESTS = "REQUESTS"

        private const val NODE_USERS = "USERS"

        private const val NODE_USERS_DETAILS = "USERSDETAILS"
        private const val NODE_CUSTOMERS = "CUSTOMER"
        private const val NODE_PROVIDERS = "PROVIDER"

        private const val KEY_IS_ONLINE = "isOnline"

        private const val NODE_RECENT_CHATS = "RECENTCHAT"

        private const val NODE_MESSAGES = "MESSAGE"

        private const val NODE_QUEUE_PUSH = "QUEUE"
        private const val NODE_TASKS = "tasks"

        /**
         * The Firebase SDK requires setPersistenceEnabled before any other use of the database
         * instance, so it is called just before the first reference is taken; the null check
         * limits this to the first access made through this object.
         */
        private val baseRef: DatabaseReference
            get() {
                if (firebase == null) {
                    FirebaseDatabase.getInstance().setPersistenceEnabled(true)
                    firebase = FirebaseDatabase.getInstance().reference
                }
                return firebase!!
            }

        fun addRequestModel(requestId: Int, requestModel: FirebaseRequestModel) {
            baseRef.child(NODE_REQUESTS).child("" + requestId).setValue(requestModel)
        }

        fun markAsAcceptedRequestNode(requestId: Int) {
            // Replaces the whole request node, dropping any fields written earlier by
            // addRequestModel, with a model whose first five arguments are 0 and whose last is -2.
            val firebaseRequestModel = FirebaseRequestModel(0, 0, 0, 0, 0, -2)
            baseRef.child(NODE_REQUESTS).child("" + requestId).setValue(firebaseRequestModel)
        }


        /**
         * Returns the request node itself rather than reading it, e.g. requestId 42 gives
         * REQUESTS/42.
         */
        fun getRequestIdListener(requestId: Int): DatabaseReference {
            return baseRef.child(NODE_REQUESTS).child("" + requestId)
        }

        fun getUserIdListener(userId: Int): DatabaseReference {
            return baseRef.child(NODE_USERS).child("" + userId)
        }

        /**
         * Points at the current_timestamp child of the same REQUESTS/<requestId> node used by the
         * request helpers above.
         */
        fun getCurrentTimeStamp(requestId: Int): DatabaseReference {
            return baseRef.child(NODE_REQUESTS).child("" + requestId).child("current_timestamp")
        }

        /**
         * Writes only the isOnline child under USERSDETAILS/CUSTOMER/<id>; the completion listener
         * is empty, so a failed write is not reported.
         */
        fun setOnlineStatus(isOnline: Int) //0 offline
        {
            val userId = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).id
            baseRef.child(NODE_USERS_DETAILS).child(NODE_CUSTOMERS).child("" + userId).child(KEY_IS_ONLINE).setValue(
                    isOnline).addOnCompleteListener { }
        }

        /**
         * setValue replaces the whole customer node, so an isOnline value written earlier by
         * setOnlineStatus is overwritten by whatever the model holds.
         */
        fun addNewUser(userId: Int, firebaseUserModel: FirebaseCustomerModel) {
            baseRef.child(NODE_USERS_DETAILS).child(NODE_CUSTOMERS).child("" + userId).setValue(firebaseUserModel)
        }

        /**
         * Updates the provider-side summary at RECENTCHAT/PROVIDER/<providerId>/<currentUserId>;
         * when no entry exists yet, a new model is started so the first message still produces
         * one.
         */
        fun addRecentChatEntryReceiver(message: FirebaseMessageModel, providerId: Int) //sender is provider
        {
            val currentUserId = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).id

            baseRef.child(NODE_RECENT_CHATS).child(NODE_PROVIDERS).child(providerId.toString()).child(currentUserId.toString()).runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    var firebaseRecentChatModel = currentData.getValue(FirebaseRecentChatModel::class.java)
                    if (firebaseRecentChatModel == null) {
                        firebaseRecentChatModel = FirebaseRecentChatModel()
                    }
                    firebaseRecentChatModel.message = message.message
                    firebaseRecentChatModel.type = message.type
                    firebaseRecentChatModel.receiverId = currentUserId
                    firebaseRecentChatModel.senderId = providerId
                    firebaseRecentChatModel.timestamp = message.timestamp
                    // The transaction may run doTransaction again if the stored value changed
                    // meanwhile, so the increment always starts from the latest count, e.g. two
                    // racing messages on a count of 2 end at 4, not 3.
                    firebaseRecentChatModel.unreadCount = firebaseRecentChatModel.unreadCount + 1
                    currentData.value = firebaseRecentChatModel
                    return Transaction.success(currentData)
                }

                // The outcome is only logged; callers get no signal when the transaction fails or
                // is not committed.
                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    Log.d("RecentChatEntryReceiver", "error:$error\ncommitted:$committed\ncurrentData:$currentData")
                }
            })

        }

        /**
         * Writes the customer-side summary at RECENTCHAT/CUSTOMER/<currentUserId>/<providerId>
         * with sender and receiver swapped relative to the provider-side entry, and leaves
         * unreadCount as it was.
         */
        fun addRecentChatEntryCustomer(message: FirebaseMessageModel, providerId: Int) //sender is customer
        {
            val currentUserId = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).id
            baseRef.child(NODE_RECENT_CHATS).child(NODE_CUSTOMERS).child(currentUserId.toString()).child(providerId.toString()).runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    var firebaseRecentChatModel = currentData.getValue(FirebaseRecentChatModel::class.java)
                    if (firebaseRecentChatModel == null) {
                        firebaseRecentChatModel = FirebaseRecentChatModel()
                    }
                    firebaseRecentChatModel.message = message.message
                    firebaseRecentChatModel.type = message.type
                    firebaseRecentChatModel.receiverId = providerId
                    firebaseRecentChatModel.senderId = currentUserId
                    firebaseRecentChatModel.timestamp = message.timestamp
                    currentData.value = firebaseRecentChatModel
                    return Transaction.success(currentData)
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    Log.d("RecentChatEntrySender", "error:$error\ncommitted:$committed\ncurrentData:$currentData")
                }
            })

        }

        /**
         * push() adds a child with a newly generated key, so each message is appended to
         * MESSAGE/<provCusPair> instead of replacing the previous one; the notification write
         * follows without waiting for this write to finish.
         */
        fun addNewMessage(messageModel: FirebaseMessageModel, provCusPair: String) {
            baseRef.child(NODE_MESSAGES).child(provCusPair).push().setValue(messageModel)
            sendNotificationMsg(messageModel)
        }

        /**
         * Appends the same message model as a new child of QUEUE/tasks.
         */
        private fun sendNotificationMsg(messageModel: FirebaseMessageModel) {
            //send notification related to the message
            baseRef.child(NODE_QUEUE_PUSH).child(NODE_TASKS).push().setValue(messageModel)
        }

        /**
         * Sets unreadCount to 0 on the customer-side entry; if the entry does not exist, the
         * transaction creates a default model in which only unreadCount is set.
         */
        fun resetUnreadCounterInProvider(providerId: Int) {
            val userId = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).id
            baseRef.child(NODE_RECENT_CHATS).child(NODE_CUSTOMERS).child(userId.toString()).child(providerId.toString()).runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    var firebaseRecentChatModel = currentData.getValue(FirebaseRecentChatModel::class.java)
                    if (firebaseRecentChatModel == null) {
                        firebaseRecentChatModel = FirebaseRecentChatModel()
                    }
                    firebaseRecentChatModel.unreadCount = 0
                    currentData.value = firebaseRecentChatModel
                    return Transaction.success(currentData)
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    Log.d("resetUnreadCounter", "error:$error\ncommitted:$committed\ncurrentData:$currentData")
                }
            })
        }

        /**
         * Same MESSAGE/<provCusPair> path that addNewMessage appends to, so listeners here see the
         * pushed messages.
         */
        fun getMessagesRef(provCusPair: String): DatabaseReference {
            return baseRef.child(NODE_MESSAGES).child(provCusPair)
        }


        fun getProviderDetails(providerId: Int): DatabaseReference {
            return baseRef.child(NODE_USERS_DETAILS).child(NODE_PROVIDERS).child("" + providerId)
        }


        /**
         * The getter runs on every access, so the path follows whichever user is logged in at that
         * moment.
         */
        val recenChatRef: DatabaseReference get() {
            val userId = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).id
            return baseRef.child(NODE_RECENT_CHATS).child(NODE_CUSTOMERS).child("" + userId)
        }
    }
}
