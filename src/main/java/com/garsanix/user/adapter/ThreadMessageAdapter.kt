/*
 * Shows a thread's messages as a chat: messages whose reply_by is "user" use the sender layout,
 * and all others use the receiver layout. getItemViewType picks the type for each message, and
 * onCreateViewHolder inflates the matching layout and stores that type in the holder. bindForecast
 * uses the stored type to decide which text views get the message and its converted time. Tapping
 * any row passes its ThreadMsgListResponse to itemClick.
 */
package com.garsanix.user.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.R
import com.garsanix.user.models.ThreadMsgListResponse
import com.garsanix.user.utils.GarsanixUtils

class ThreadMessageAdapter(private val activity: Activity,private val context: Context,private val threadList:List<ThreadMsgListResponse>,private val itemClick: (ThreadMsgListResponse) -> Unit) : RecyclerView.Adapter<ThreadMessageAdapter.ViewHolder>() {

    /**
     * bindForecast compares against the literal 1, so userText must stay 1 for user messages to
     * reach the sender views.
     */
    private val userText = 1
    private val adminText = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sender_text, parent, false)
        // Both layouts are inflated on every call, and only the one matching viewType is kept in
        // the holder.
        val viewSecond = LayoutInflater.from(parent.context).inflate(R.layout.item_reciever_text, parent, false)
        return if (viewType==userText) {
            ViewHolder(view, itemClick, viewType)
        } else {
            ViewHolder(viewSecond, itemClick, viewType)
        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(threadList[position],context,activity)
    }

    override fun getItemViewType(position: Int): Int {
        // Only the exact string "user" selects userText; for example, "admin" or any other value
        // gives adminText and the receiver layout.
        return if (threadList[position].reply_by=="user") {
            userText
        } else {
            adminText
        }
    }

    override fun getItemCount(): Int {
        return threadList.size
    }

    class ViewHolder(view: View, private val itemClick: (ThreadMsgListResponse) -> Unit, private val viewType: Int) : RecyclerView.ViewHolder(view){
        fun bindForecast (threadRequest: ThreadMsgListResponse, context: Context,activity: Activity) {
            if (viewType==1){
                itemView.findViewById<AppCompatTextView>(R.id.tv_text_sender).text = threadRequest.message
                itemView.findViewById<AppCompatTextView>(R.id.tv_sender_time).text = GarsanixUtils.getISTTime(threadRequest.created_at)
            }
            else{
                itemView.findViewById<AppCompatTextView>(R.id.tv_text_reciever).text = threadRequest.message
                itemView.findViewById<AppCompatTextView>(R.id.tv_receiver_time).text = GarsanixUtils.getISTTime(threadRequest.created_at)
            }
            itemView.setOnClickListener {
                itemClick(threadRequest)
            }

        }
    }
}
