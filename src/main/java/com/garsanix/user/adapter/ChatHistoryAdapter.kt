/*
 * Shows a list of recent chat conversations, one row per FirebaseRecentChatModel, and reports row
 * taps through the itemClick callback. onCreateViewHolder inflates the row and gives the callback
 * to each ViewHolder. onBindViewHolder passes the model at that position to bindForecast, which
 * fills the avatar, name, last message and date, then sets the unread styling.
 */
package com.garsanix.user.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.R
import com.garsanix.user.firebasedb.firebasemodels.FirebaseRecentChatModel
import com.garsanix.user.utils.GarsanixUtils
import kotlinx.android.synthetic.main.item_chat_history.view.*

class ChatHistoryAdapter(private val firebaseRecentChatModelList: List<FirebaseRecentChatModel>, var activity: Activity, private val itemClick: (FirebaseRecentChatModel) -> Unit) : RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_history, parent, false), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(firebaseRecentChatModelList[position])
    }

    override fun getItemCount(): Int {
        return firebaseRecentChatModelList.size
    }

    // Returning the position gives each row its own view type, so a holder created for one
    // position is never rebound to a different position.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (FirebaseRecentChatModel) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bindForecast(firebaseRecentChatModel: FirebaseRecentChatModel) {

            itemView?.sdv_provider?.setImageURI(firebaseRecentChatModel.imageUrl)
            itemView?.txt_name?.text=firebaseRecentChatModel.name
            itemView?.txt_noti_description?.text=firebaseRecentChatModel.message
            // The timestamp is turned into a Long through its string form. If that conversion or
            // the formatting throws, the exception is ignored and the date text is left unset.
            try { itemView?.txt_my_noti_date?.text = GarsanixUtils.getDateTimeForRecentChat(firebaseRecentChatModel.timestamp.toString().toLong(),"MMM dd, yyyy")
            }catch (e:Exception){}

            // The listener is set again on each bind, so the callback receives the model this row
            // is currently showing.
            itemView.setOnClickListener {
                itemClick.invoke(firebaseRecentChatModel)
            }
            // A count above zero shows the count badge and the highlight colour. Zero or a
            // negative count hides the badge and restores the plain background. Both branches set
            // the same views, so a row never keeps the styling of an earlier bind.
            if (firebaseRecentChatModel.unreadCount > 0) {
                itemView?.rel_chat_history?.setBackgroundColor(Color.parseColor("#f5f8e6"))
                itemView?.view_chat_history?.visibility=View.VISIBLE
                itemView?.txt_unread_count?.text=firebaseRecentChatModel.unreadCount.toString()
                itemView?.txt_unread_count?.visibility=View.VISIBLE
            } else {
                itemView?.view_chat_history?.visibility=View.GONE
                itemView?.rel_chat_history?.setBackgroundColor(Color.parseColor("#FFFFFF"))
                itemView?.txt_unread_count?.visibility=View.GONE
                itemView?.view_chat_history?.visibility=View.GONE
            }
        }
    }//end of ViewHolder class
}
