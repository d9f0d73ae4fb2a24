/*
 * Shows completed service requests, one row per RequestsObjects, and reports row taps through
 * itemClick. onBindViewHolder passes the adapter's context and activity into bindForecast. That
 * method sets the provider name, the category for the selected language, the price with the
 * logged-in user's currency symbol, the date, the image and a fixed completed status. For
 * recurring requests it also shows a work-history link, which opens a WorkHistoryFragment for the
 * request id on HomeActivity's back stack.
 */
package com.garsanix.user.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.fragments.WorkHistoryFragment
import com.garsanix.user.models.RequestsObjects
import com.garsanix.user.utils.GarsanixUtils
import kotlinx.android.synthetic.main.item_upcoming_requests.view.*

class CompletedRequestAdapter(private val activity: Activity, private val context: Context, private val completedRequestList: List<RequestsObjects>, private val itemClick: (RequestsObjects) -> Unit) : RecyclerView.Adapter<CompletedRequestAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_upcoming_requests, parent, false), itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(completedRequestList[position], context, activity)
    }

    override fun getItemCount(): Int {
        return completedRequestList.size
    }

    // Each position gets its own view type, so holders are not shared between rows.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (RequestsObjects) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bindForecast(completedRequests: RequestsObjects, context: Context, activity: Activity) {
            val text = GarsanixUtils.getString(activity, context.getString(R.string.work_history))
            // LinkMovementMethod lets the text view handle clicks on spans. The text is set as
            // SPANNABLE so the cast below gets a Spannable whose spans can be changed.
            itemView?.tv_work_history?.movementMethod = LinkMovementMethod.getInstance()
            itemView?.tv_work_history?.setText(text, TextView.BufferType.SPANNABLE)
            val s: Spannable = itemView?.tv_work_history?.getText() as Spannable
            // text.indexOf(text) is always 0, so the underline covers the whole string. For a
            // 12-character label the span runs from 0 to 12.
            s.setSpan(UnderlineSpan(), text.indexOf(text), text.indexOf(text) + text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            itemView?.tv_recurring_type?.text=GarsanixUtils.getString(activity, context.getString(R.string.recurring_service))
            itemView?.txt_name?.text = context.getString(R.string.fullname, completedRequests.first_name, completedRequests.last_name)
            // With Spanish selected, the Spanish category name is used when it is not null, and
            // the default name otherwise. Every other language uses the default name.
            if(GarsanixApplication.selectedLang == "es"){
                if(completedRequests.category_name_sp!=null)
                    itemView?.tv_service_type?.text=(completedRequests.category_name_sp)
                else
                    itemView?.tv_service_type?.text=(completedRequests.category_name)
            }else{
                itemView?.tv_service_type?.text=(completedRequests.category_name)
            }
            // The currency symbol comes from the stored logged-in user, not from the request, so
            // every row shows the same symbol.
            val loggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
            itemView?.tv_price?.text = context.getString(R.string.dollar_price, loggedInUser.currency_symbol, completedRequests.amount)
            itemView?.tv_date?.text = GarsanixUtils.getDateFromTimestamp(completedRequests.datetime.toLong(), "MMM dd, yyyy")

            itemView?.sdv_image?.setImageURI(completedRequests.profile_image)
            itemView?.tv_request_status?.text = GarsanixUtils.getString(activity, context.getString(R.string.Completed))
            itemView?.tv_request_status?.background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_b3de89)
            // Only the exact value "recurring" shows the recurring label and the work-history
            // link. Any other value, including null, hides both.
            if(completedRequests.recurring_type=="recurring") {
                itemView?.tv_recurring_type?.visibility = View.VISIBLE
                itemView?.tv_work_history?.visibility = View.VISIBLE
            }else{
                itemView?.tv_recurring_type?.visibility = View.GONE
                itemView?.tv_work_history?.visibility = View.GONE
            }
            // The listener is attached even when the link is hidden, but a GONE view receives no
            // clicks, so it only fires for recurring rows.
            itemView?.tv_work_history?.setOnClickListener{
                val fragment = WorkHistoryFragment()
                val bundle = Bundle()
                bundle.putInt("request_id", completedRequests.request_id)
                fragment.arguments = bundle
                // The context passed to the adapter must be a HomeActivity, or this cast throws
                // ClassCastException. The fragment is added on top of frameContainer instead of
                // replacing it, and the back stack entry lets Back remove it.
                val transaction = (context as HomeActivity).supportFragmentManager.beginTransaction()
                transaction.addToBackStack(null)
                transaction.add(R.id.frameContainer, fragment).commit()
            }
            itemView.setOnClickListener {
                itemClick.invoke(completedRequests)
            }
        }
    }//end of ViewHolder class
}
