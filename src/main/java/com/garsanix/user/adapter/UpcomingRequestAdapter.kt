/*
 * Shows upcoming service requests in a RecyclerView, one row per RequestsObjects entry, with the
 * client's full name, a category label chosen by language, an hourly rate, a formatted date, a
 * profile image and a colored status badge. onBindViewHolder hands each entry to the holder's
 * bindForecast, which fills the row. bindForecast also reads the app-wide selected language and
 * the logged-in user from GarsanixApplication on every bind. Tapping a row passes that row's
 * request to the itemClick callback supplied to the constructor.
 */
package com.garsanix.user.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.RequestsObjects
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.utils.GarsanixUtils
import kotlinx.android.synthetic.main.item_upcoming_requests.view.*

class UpcomingRequestAdapter(private val activity: Activity,
                             private val context: Context,
                             private val upcomingReqestsArraylist: List<RequestsObjects>,
                             private val itemClick: (RequestsObjects) -> Unit): RecyclerView.Adapter<UpcomingRequestAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpcomingRequestAdapter.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_upcoming_requests, parent, false)
        // The click callback is handed to each holder so bindForecast can attach it to the row it
        // binds.
        return ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: UpcomingRequestAdapter.ViewHolder, position: Int) {
        holder.bindForecast(upcomingReqestsArraylist[position], context, activity)
    }

    override fun getItemCount(): Int {
        return upcomingReqestsArraylist.size
    }

    // Every row gets its own view type, so rows are never recycled into other positions
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, val itemClick: (RequestsObjects) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bindForecast(upcomingRequest: RequestsObjects, context: Context, activity: Activity) {
            itemView.txt_name.text =context.getString(R.string.fullname, upcomingRequest.first_name, upcomingRequest.last_name)
            // Spanish uses category_name_sp and falls back to category_name when that is null,
            // while every other language uses category_name directly.
            if (GarsanixApplication.selectedLang == "es"){
                if (upcomingRequest.category_name_sp != null){
                    itemView.tv_service_type.text = upcomingRequest.category_name_sp
                }else{
                    itemView.tv_service_type.text = upcomingRequest.category_name
                }
            }else{
                itemView.tv_service_type.text = upcomingRequest.category_name
            }
            // The logged-in user is looked up on every bind, and only its currency_symbol is used,
            // as the prefix of the rate.
            val selectedUser: SignUpModelData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
            itemView.tv_price.text = context.getString(R.string.rate_per_Hour, selectedUser.currency_symbol, upcomingRequest.rate.toString())
            itemView.tv_date.text = GarsanixUtils.getDateFromTimestamp(upcomingRequest.datetime.toLong(),
                       "MMM dd, yyyy")
            itemView.sdv_image.setImageURI(upcomingRequest.profile_image)
            // The listener is set again on each bind, so a reused holder always reports the
            // request it currently shows.
            itemView.setOnClickListener {
                itemClick(upcomingRequest)
            }
            // Status values are compared with the text of string resources, so a match depends on
            // those resource values. pending shows Requested, an in_progress task shows In
            // Progress in yellow, and any other case shows Accepted in green.
            if (upcomingRequest.status == context.getString(R.string.pending)){
                itemView.tv_request_status.text = GarsanixUtils.getString(activity, context.getString(R.string.Requested))
                itemView.tv_request_status.background =
                    ContextCompat.getDrawable(context, R.drawable.rounded_corner_requested)
            }else{
                if (upcomingRequest.task_status == context.getString(R.string.in_progress)) {
                    itemView.tv_request_status.text =
                        GarsanixUtils.getString(activity, context.getString(R.string.In_Progress2))
                    itemView.tv_request_status.background =
                        ContextCompat.getDrawable(context, R.drawable.rounded_corner_yellow)
                }else{
                    itemView.tv_request_status.text =
                        GarsanixUtils.getString(activity, context.getString(R.string.Accepted))
                    itemView.tv_request_status.background =
                        ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_d5df8a)
                }
            }

        }

    }
}
