/*
 * Shows the messages of one thread in a scrolling list and lets the user post replies to it.
 * onViewCreated reads the subject and thread id from the arguments, wires up the list, swipe
 * refresh and send button, then loads the first page with getThreadMessages(0). Each load sends
 * threadId and the cursor lastId, puts the returned page in front of threadMsgList, which the
 * adapter shares, and stores the response's last_id as the cursor for the next pull. A successful
 * reply resets lastId to 0, empties the list and reloads from the start.
 */
package com.garsanix.user.fragments

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.garsanix.user.R
import com.garsanix.user.adapter.ThreadMessageAdapter
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.ThreadMsgListResponse
import com.garsanix.user.models.ThreadMsgResponse
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ThreadMessagesFragment : Fragment() {

    /**
     * Stays 0 when the "thread_id" argument is absent, and that 0 is then sent to both the list
     * and reply requests.
     */
    private var threadId: Int = 0
    private var threadSubject: String = ""
    private lateinit var threadMsgAdapter: ThreadMessageAdapter
    /**
     * The adapter receives this same list object, so every change is made in place and followed by
     * notifyDataSetChanged; assigning a new list here would leave the adapter showing the old one.
     */
    var threadMsgList = ArrayList<ThreadMsgListResponse>()
    /**
     * Scratch buffer used only while putting a new page in front of the existing messages.
     */
    var tempMsgList = ArrayList<ThreadMsgListResponse>()
    /**
     * Cursor sent with each list request. It is 0 before the first load and after a reply, and
     * changes only when a response carries a non-empty page.
     */
    var lastId: Int = 0


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_thread_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (arguments?.getString("thread_subject") != null) {
            threadSubject = requireArguments().getString("thread_subject").toString()
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
                GarsanixUtils.getString(activity!!, threadSubject)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
                GarsanixUtils.getString(activity!!, getString(R.string.tickets))
        }
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).layoutManager =
            linearLayoutManager

        if (arguments?.getString("thread_id") != null) {
            // toInt throws NumberFormatException if the argument is not a plain integer string.
            threadId = requireArguments().getString("thread_id")!!.toInt()
        }

        // set swipe refresh listener
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg)
            .setOnRefreshListener {
                // A pull-to-refresh fetches with the current lastId and, because refresh is 1,
                // scrolls to the end of the newly added page rather than the end of the whole
                // list.
                getThreadMessages(1)
            }

        threadMsgAdapter = ThreadMessageAdapter(activity!!, context!!, threadMsgList) {

        }
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).adapter = threadMsgAdapter
        // The 100 ms delay lets the adapter lay out its items before the scroll is attempted.
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed({
            requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                .scrollToPosition(threadMsgAdapter.itemCount - 1)
        }, 100L)
        // First load runs with lastId still 0.
        getThreadMessages(0)

        /* show done action on keyboard instead of newline*/
        requireView().findViewById<AppCompatEditText>(R.id.et_message).imeOptions =
            EditorInfo.IME_ACTION_DONE
        requireView().findViewById<AppCompatEditText>(R.id.et_message).setRawInputType(
            InputType.TYPE_CLASS_TEXT)

        /* scroll to the last message when the list shrinks (e.g. keyboard opens) */
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
            .addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (bottom < oldBottom) {
                    // bottom < oldBottom means the list got shorter, e.g. its bottom edge moved
                    // from 1200 to 700 when the keyboard opened; the delayed scroll keeps the
                    // newest message in view.
                    requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed({
                        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                            .scrollToPosition(threadMsgAdapter.itemCount - 1)
                    }, 100L)
                }
            }
        // send message
        requireView().findViewById<AppCompatImageView>(R.id.iv_send).setOnClickListener {
            // TextUtils.isEmpty only rejects null or zero-length text, so a message of spaces is
            // still sent.
            if (!TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_message).text)) {
                replyToThread(
                    requireView().findViewById<AppCompatEditText>(R.id.et_message).text.toString()
                )
            }
        }
    }

    /* get thread v/s message list */
    private fun getThreadMessages(refresh: Int) {
        if (Connectivity.isConnected(activity)) {
            listThreadMessage().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { response ->
                    if(!isAdded) return@subscribe
                    if (response != null) {
                        if (response.status == 200) {
                            // An empty page leaves threadMsgList and lastId unchanged and only
                            // stops the loading indicators.
                            if (response.data.list.isNotEmpty()) {
                                requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility =
                                    View.GONE
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing =
                                    false

                                // Each new page is placed before what is already shown. With [c,
                                // d] shown and [a, b] returned, tempMsgList holds [c, d] and the
                                // list becomes [a, b, c, d].
                                if (threadMsgList.size > 0) {
                                    tempMsgList.clear()
                                    tempMsgList.addAll(threadMsgList)
                                    threadMsgList.clear()
                                    threadMsgList.addAll(response.data.list)
                                    threadMsgList.addAll(tempMsgList)
                                } else {
                                    // On the first load, or after a reply cleared the list, the
                                    // page is taken as the whole list.
                                    threadMsgList.addAll(response.data.list)
                                }
                                threadMsgAdapter.notifyDataSetChanged()

                                // On refresh the target is the last item of the new page: with 5
                                // new items on top of 20, the scroll goes to position 4, where the
                                // new page meets the older messages. Otherwise the scroll goes to
                                // itemCount - 1, the end of the list.
                                if (refresh == 1) {
                                    requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                                        .postDelayed({
                                            requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                                                .scrollToPosition(response.data.list.size - 1)
                                        }, 100L)
                                } else {
                                    requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                                        .postDelayed({
                                            requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                                                .scrollToPosition(threadMsgAdapter.itemCount - 1)
                                        }, 100L)
                                }

                                // The next request, whether a refresh or a reload, continues from
                                // this cursor.
                                lastId = response.data.last_id
                            } else {
                                requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility =
                                    View.GONE
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing =
                                    false
                            }
                        } else {
                            // A non-200 status keeps the list unchanged, clears the loading
                            // indicators and shows the server message instead.
                            GarsanixUtils.dismissProgressDialog()
                            requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility =
                                View.GONE
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing =
                                false
                            GarsanixUtils.showSnackBar(response.message, activity)
                        }
                    }
                },
                { e ->
                    if(!isAdded) return@subscribe
                    // A failed request keeps the list and cursor, stops the refresh spinner, logs
                    // the throwable and shows a generic error message.
                    GarsanixUtils.dismissProgressDialog()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing =
                        false
                    Log.e("error", e.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity
                    )
                })
        } else {
            // With no connection no request is made; both indicators are cleared so the screen
            // does not stay in a loading state.
            requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing = false
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity
            )
        }
    }

    /* call thread v/s message list API*/
    private fun listThreadMessage(): Observable<ThreadMsgResponse> {
        // The request is built through a new APIServices instance on each call and carries the
        // current threadId and lastId.
        return APIServices().apiInterface.listThreadMessages(threadId, lastId)
    }

    /* message reply to thread (by User)*/
    private fun replyToThread(message: String) {
        if (Connectivity.isConnected(activity)) {
            // On a non-200 status or an error the typed text and the list are kept, so the user
            // can resend.
            messageReplyToThread(message).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { response ->
                    if(!isAdded) return@subscribe
                    if (response != null) {
                        if (response.status == 200) {
                            // After a successful send the input is cleared and the cursor and list
                            // are reset before reloading, so the reload fills an empty list from
                            // lastId 0 instead of prepending the whole thread onto the messages
                            // already shown.
                            requireView().findViewById<AppCompatEditText>(R.id.et_message).text!!.clear()
                            lastId = 0
                            threadMsgList.clear()
                            // Notifying before the reload makes the list appear empty until the
                            // new page arrives.
                            threadMsgAdapter.notifyDataSetChanged()
                            getThreadMessages(0)
                            requireView().findViewById<AppCompatEditText>(R.id.et_message)
                                .requestFocus()

                        } else {
                            GarsanixUtils.showSnackBar(response.message, activity)
                        }
                    }
                },
                { e ->
                    if(!isAdded) return@subscribe
                    Log.e("error", e.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity
                    )
                })
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity
            )
        }
    }

    /* call reply to thread API*/
    private fun messageReplyToThread(message: String): Observable<CommonModel> {
        // Sends threadId, the message text and the literal "user" as the third argument.
        return APIServices().apiInterface.replyMsgToThread(threadId, message, "user")
    }

}
