/*
 * Shows a list of notifications, each inflated from item_notification and filled by
 * ViewHolder.bindForecast with a profile image, a full name, a formatted date, a message and a
 * read-state style. The adapter passes its context, the entry at the bound position and that
 * position to the holder. The holder gets the click callback when it is built and hands it the
 * notification and its position on each tap. The name falls back to the logged-in user's name, and
 * the message follows GarsanixApplication.selectedLang.
 */
package com.garsanix.user.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.NotificationModelItem
import com.garsanix.user.utils.GarsanixUtils

import kotlinx.android.synthetic.main.item_notification.view.*

/**
 * [NotificationAdapter] is used to show notification list
 *
 */
class NotificationAdapter(private val context: Context, private val notificationList: List<NotificationModelItem>, private val itemClick: (NotificationModelItem, Int) -> Unit) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification, parent, false), itemClick
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(context, notificationList[position], position)
    }

    override fun getItemCount(): Int = notificationList.size
    // Each position returns its own view type, so RecyclerView only gives a recycled holder back
    // to the same position; onCreateViewHolder ignores the value.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (NotificationModelItem, Int) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(context: Context, notification: NotificationModelItem, position: Int) {
            with(notification) {
                itemView.sdv_image.setImageURI(notification.profile_image)
                // Fall back to the logged-in user's name when the notification has none
                if(notification.first_name != null && notification.last_name != null) {
                    itemView.txt_name.text = context.getString(
                        R.string.fullname,
                        notification.first_name, notification.last_name
                    )
                } else {
                    val user = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
                    itemView.txt_name.text = context.getString(
                        R.string.fullname,
                        user.first_name, user.last_name
                    )
                }
                // When datetime is null the date text is not touched, so it keeps whatever the
                // layout or an earlier bind left there.
                if(notification.extra_params.datetime != null){
                    itemView.txt_my_noti_date.text = GarsanixUtils.changeDateFormat(
                        notification.extra_params.datetime, "MMM dd, yyyy")
                }
                // With "es" selected, msg_sp is shown when present and msg otherwise; with any
                // other language, msg is always shown.
                if(GarsanixApplication.selectedLang.equals("es")){
                    if(notification.msg_sp != null){
                        itemView.txt_noti_description.text = notification.msg_sp
                    }else{
                        itemView.txt_noti_description.text = notification.msg
                    }
                }else{
                    itemView.txt_noti_description.text = notification.msg
                }
                // The lambda captures the position passed to this bind, so a tap reports that
                // index, not the holder's current adapter position.
                itemView.run { setOnClickListener { itemClick(notification, position) } }
                // Only an exact match with the unread string resource counts as unread. Both
                // branches set the background and the indicator's visibility, so a row bound again
                // never keeps the previous state.
                if(notification.read == context.getString(R.string.unread)){
                    itemView.rel_notification.setBackgroundColor(Color.parseColor("#f5f8e6"))
                    itemView.view_notification.visibility = View.VISIBLE
                }else{
                    itemView.rel_notification.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    itemView.view_notification.visibility = View.GONE
                }
            }
        }
    }
}
