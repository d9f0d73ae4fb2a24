/*
 * Lists message threads, with each row showing the thread's subject, its message and its converted
 * creation time. Tapping a row hands that ThreadList to itemClick. Both the row count and the row
 * data come from the constructor's threadList, indexed by position.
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
import com.garsanix.user.models.ThreadList
import com.garsanix.user.utils.GarsanixUtils

/**
 * Rows come from the threadList given to the constructor; setListItems and clearList only change
 * listItems, which neither getItemCount nor onBindViewHolder reads, so they redraw without
 * changing what is shown.
 */
class ThreadListAdapter(private val activity: Activity,private val context: Context,private val threadList:List<ThreadList>,private val itemClick: (ThreadList) -> Unit) : RecyclerView.Adapter<ThreadListAdapter.ViewHolder>() {

    private var listItems = ArrayList<ThreadList>()

    fun setListItems(threads: List<ThreadList>) {
        this.listItems.addAll(threads)
        notifyDataSetChanged()
    }
    fun clearList() {
        this.listItems.clear()
        notifyDataSetChanged()
    }

    /**
     * Every row uses the same item_thread_list layout, whatever viewType is.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_thread_list, parent, false)
        return ViewHolder(view,itemClick)
    }

    /**
     * The position indexes straight into threadList, which matches the size getItemCount reports.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(threadList[position],context,activity)
    }

    override fun getItemCount(): Int {
        return threadList.size
    }


    /**
     * Returning the position makes each row its own view type, so a holder is reused only for the
     * row at that same position.
     */
    override fun getItemViewType(position: Int) = position

    class ViewHolder(view: View, private val itemClick: (ThreadList) -> Unit) : RecyclerView.ViewHolder(view){
        fun bindForecast (threadRequest: ThreadList, context: Context,activity: Activity) {
            itemView.findViewById<AppCompatTextView>(R.id.txt_thread_name).text = threadRequest.subject
            itemView.findViewById<AppCompatTextView>(R.id.txt_thread_description).text = threadRequest.message
            // created_at is shown after conversion by GarsanixUtils.getISTTime rather than as
            // received.
            itemView.findViewById<AppCompatTextView>(R.id.txt_thread_date).text = GarsanixUtils.getISTTime(threadRequest.created_at)
            // The whole row, not just one of its text views, is the click target.
            itemView.setOnClickListener {
                itemClick(threadRequest)
            }
        }
    }
}
