/*
 * Shows the user's recent chats from a Firebase realtime database reference, adds each provider's
 * name and image to its row, and opens a ChatFragment for the tapped row. onViewCreated builds a
 * reversed RecyclerView over recentlyAddedArraylist and then calls fetchRecentChatsFromFirebase.
 * That method attaches a child listener to a timestamp-ordered query and makes a one-shot read to
 * toggle the progress and empty views. Each added child triggers a provider-details read that
 * appends the finished row. Each changed child updates its row in place and moves it to the top of
 * the screen.
 */
package com.garsanix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garsanix.user.R
import com.garsanix.user.adapter.ChatHistoryAdapter
import com.garsanix.user.firebasedb.FirebaseHelper
import com.garsanix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRecentChatModel
import com.garsanix.user.utils.AppConstants
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import java.util.Collections
import org.greenrobot.eventbus.Subscribe

class ChatHistoryFragment : Fragment() {
    private lateinit var chatHistoryAdapter: ChatHistoryAdapter
    /**
     * This list is passed to the adapter, which draws these same entries. Every listener edits it
     * in place and then notifies the adapter. A row is appended only when its provider read
     * returns, so the list order follows those callbacks.
     */
    private var recentlyAddedArraylist: ArrayList<FirebaseRecentChatModel> = arrayListOf()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The bus is registered here and unregistered in onDestroyView, so the subscription
        // follows the view's lifetime and message() finds the view it needs.
        GlobalBus.bus.register(this)
        return inflater.inflate(R.layout.fragment_chat_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            GarsanixUtils.getString(activity!!, getString(R.string.chat_history))
        val linearLayoutManager = LinearLayoutManager(activity)
        // With reverseLayout, the last list element is drawn at the top, so rows appended or moved
        // to the end appear first.
        linearLayoutManager.reverseLayout = true
        linearLayoutManager.stackFromEnd = true
        requireView().findViewById<RecyclerView>(R.id.rv_chat_history).layoutManager =
            linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.rv_chat_history).context, DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.rv_chat_history).addItemDecoration(dividerItemDecoration)


        // The click lambda receives the tapped row's model as it and opens that provider's chat.
        chatHistoryAdapter = ChatHistoryAdapter(
            recentlyAddedArraylist,
            activity!!
        ) {
            val chatFragment = ChatFragment()
            val bundle = Bundle()
            bundle.putInt("provider_id", it.providerId)
            chatFragment.arguments = bundle
            val fragmentTransaction: FragmentTransaction? =
                activity?.supportFragmentManager?.beginTransaction()
            // The ChatFragment is added on top of frameContainer rather than replacing it, and the
            // transaction goes on the back stack. Back therefore pops the chat and shows this list
            // again without rebuilding it.
            fragmentTransaction?.addToBackStack(null)
            fragmentTransaction?.add(R.id.frameContainer, chatFragment)?.commit()
        }
        requireView().findViewById<RecyclerView>(R.id.rv_chat_history).adapter = chatHistoryAdapter
        (requireView().findViewById<RecyclerView>(R.id.rv_chat_history).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false

        // This must run after chatHistoryAdapter is assigned, because every listener it attaches
        // calls the lateinit adapter.
        fetchRecentChatsFromFirebase()
    }

    /**
     * Removing the child listener and clearing the list first keep a second call from delivering
     * every chat twice. The child listener reads the query ordered by timestamp; the
     * single-value read on the unordered ref only decides whether to show the empty view.
     */
    private fun fetchRecentChatsFromFirebase() {
        FirebaseHelper.recenChatRef.removeEventListener(recentChatListEventListener)
        recentlyAddedArraylist.clear()
        requireView().findViewById<ProgressBar>(R.id.pbChatList).visibility = View.VISIBLE
        val recentChatListOrderedQuery =
            FirebaseHelper.recenChatRef.orderByChild(AppConstants.MESSAGE.TIMESTAMP)
        recentChatListOrderedQuery.addChildEventListener(recentChatListEventListener)

        FirebaseHelper.recenChatRef.addListenerForSingleValueEvent(recentChatListSINGLEValueEventListener)
    }


    /**
     * This one-shot read only sets the progress bar and the empty-list view; it adds no rows. The
     * isAdded checks return early once the fragment has left its activity, because requireView
     * would otherwise fail.
     */
    private val recentChatListSINGLEValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (!isAdded) {
                    return
                }
                println("We're done loading chats " + dataSnapshot.childrenCount + " items")
                requireView().findViewById<ProgressBar>(R.id.pbChatList).visibility = View.GONE
                // A snapshot can exist with zero children, for example when the node holds a plain
                // value. That case still shows the empty view.
                if (dataSnapshot.childrenCount > 0) {
                    requireView().findViewById<ProgressBar>(R.id.pbChatList).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_chat_list).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.rel_empty_chat_list).visibility =
                        View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.pbChatList).visibility =
                        View.GONE

                }
            } else {
                if (!isAdded) {
                    return
                }
                requireView().findViewById<ProgressBar>(R.id.pbChatList)?.visibility =
                    View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rel_empty_chat_list)?.visibility =
                    View.VISIBLE

            }
        }

        // Cancellation is ignored, so both views keep whatever visibility they had.
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }
    /**
     * Because it listens on the timestamp-ordered query, existing chats first arrive through
     * onChildAdded in timestamp order. Later edits arrive through onChildChanged.
     */
    private val recentChatListEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.exists()) {
                if (!isAdded) {
                    return
                }
                val recentChatModel = dataSnapshot.getValue(FirebaseRecentChatModel::class.java)
                if (recentChatModel != null) {
                    // The child key is the provider id as text, for example "42" becomes 42. A key
                    // that is not a number makes toInt throw.
                    val providerId = dataSnapshot.key!!.toInt()
                    // The row is not shown yet; it is appended only when the provider details
                    // arrive.
                    fetchUserDataForChat(recentChatModel, providerId)
                }
            }
        }

        // Rows are matched by providerId. Only message, unreadCount and timestamp are copied over,
        // so the name and image fetched earlier are kept. If no row matches, for example because
        // its provider read has not returned yet, the chat goes through the same fetch as a new
        // one.
        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.exists()) {
                if (!isAdded) {
                    return
                }
                Log.d("childChanged", dataSnapshot.key)
                val recentChatModel = dataSnapshot.getValue(FirebaseRecentChatModel::class.java)
                if (recentChatModel != null) {
                    val providerId = dataSnapshot.key!!.toInt()
                    recentChatModel.providerId = providerId
                    var isNew = true
                    for (i in recentlyAddedArraylist.indices) {
                        if (recentlyAddedArraylist[i].providerId == providerId) {
                            isNew = false
                            recentlyAddedArraylist[i].message = recentChatModel.message
                            recentlyAddedArraylist[i].unreadCount = recentChatModel.unreadCount
                            recentlyAddedArraylist[i].timestamp = recentChatModel.timestamp
                            // The last item is shown on top because the layout is reversed, so the
                            // row is redrawn and moves to the end, the ones after it down one place
                            chatHistoryAdapter.notifyItemChanged(i)
                            // For example, with 4 rows and a match at i = 1, the swaps are (1,2)
                            // and then (2,3). The updated row ends at index 3, which is the top of
                            // the screen, and the former rows 2 and 3 end at indices 1 and 2.
                            for (j in i until recentlyAddedArraylist.size - 1) swapPosition(j, j + 1)
                            break
                        }
                    }
                    if (isNew) {
                        fetchUserDataForChat(recentChatModel, providerId)
                    }
                }
            }
        }

        // Removed, moved and cancelled events are ignored, so a deleted chat stays in the list
        // until the fragment is rebuilt.
        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
        override fun onCancelled(databaseError: DatabaseError) {}
    }

    /**
     * Reads the provider node once, copies its name and imageUrl into the chat model and sets
     * providerId, then appends the model and redraws the whole list. If the node is missing or
     * does not parse, the chat is never added.
     */
    private fun fetchUserDataForChat(
        recentChatModel: FirebaseRecentChatModel,
        providerId: Int
    ) {
        FirebaseHelper.getProviderDetails(providerId).addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    val userDetailModel = dataSnapshot.getValue(
                        FirebaseCustomerModel::class.java
                    )
                    if (userDetailModel != null) {
                        recentChatModel.name = userDetailModel.name
                        recentChatModel.imageUrl = userDetailModel.imageUrl
                        recentChatModel.providerId = providerId
                        recentlyAddedArraylist.add(recentChatModel)
                        chatHistoryAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Both positions are redrawn with notifyItemChanged rather than notifyItemMoved. Since change
     * animations are turned off for this RecyclerView, the rows update in place without animating.
     */
    private fun swapPosition(listFirstPosition: Int, listSecondPosition: Int) {
        Collections.swap(recentlyAddedArraylist, listFirstPosition, listSecondPosition)
        chatHistoryAdapter.notifyItemChanged(listFirstPosition)
        chatHistoryAdapter.notifyItemChanged(listSecondPosition)
    }


    /**
     * The toolbar title is rebuilt only when the bus message text equals the refresh_language
     * string. Any other message is ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            requireView().findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.toolbar_title).text = GarsanixUtils.getString(activity!!, getString(R.string.chat_history));

        }
    }
    /**
     * Unregistering here pairs with the register call in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.bus.unregister(this)
    }

    /**
     * The child listener is detached only here. fetchRecentChatsFromFirebase also removes it
     * before attaching it again. The value listeners are single-event reads and are not removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        FirebaseHelper.recenChatRef.removeEventListener(recentChatListEventListener)
    }

}
