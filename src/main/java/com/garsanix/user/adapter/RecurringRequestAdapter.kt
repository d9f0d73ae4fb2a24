/*
 * Shows a list of RequestsObjects as rows of item_recurring_requests in a RecyclerView.
 * onCreateViewHolder inflates a row and gives it the itemClick callback. onBindViewHolder passes
 * the request at that position, along with the context and activity, to ViewHolder.bindForecast,
 * which fills every view in the row. Each bind sets the status text, background and view
 * visibility again, so a recycled row never keeps the look of an earlier request. Tapping the row
 * calls itemClick, and tapping the underlined work-history label opens a WorkHistoryFragment for
 * that request.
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
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.utils.GarsanixUtils
import kotlinx.android.synthetic.main.item_recurring_requests.view.*

class RecurringRequestAdapter(
    private val activity: Activity,
    private val context: Context,
    private val recurringList: List<RequestsObjects>,
    private val itemClick: (RequestsObjects) -> Unit
) : RecyclerView.Adapter<RecurringRequestAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recurring_requests, parent, false)
        return ViewHolder(view,itemClick)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes recurringList directly, and getItemCount keeps it within the list
        // size.
        holder.bindForecast(recurringList[position], context,activity)
    }
    override fun getItemViewType(position: Int): Int {
        return position
    }
    override fun getItemCount(): Int {
        return recurringList.size
    }
    // The holder stores only the row view and the click callback; all request data comes in
    // through bindForecast on each bind.
    class ViewHolder(view: View, private val itemClick: (RequestsObjects) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(recurringRequest: RequestsObjects, context: Context,activity: Activity) = with(itemView) {
            txt_name.text= context.getString(R.string.fullname,recurringRequest.first_name,recurringRequest.last_name)
            // With Spanish selected, the row uses category_name_sp and falls back to category_name
            // when that is null; any other language always uses category_name.
            if (GarsanixApplication.selectedLang == "es") {
                if (recurringRequest.category_name_sp!=null){
                    tv_service_type.text= recurringRequest.category_name_sp
                }else{
                    tv_service_type.text= recurringRequest.category_name
                }
            }else{
                tv_service_type.text= recurringRequest.category_name
            }
            val userModel: SignUpModelData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
            // For example, a currency_symbol of "$" and rate text of "25" give "$25/" followed by
            // the localized hour label.
            tv_price.text= userModel.currency_symbol+recurringRequest.rate.toString()+"/"+ GarsanixUtils.getString(activity,context.getString(R.string.hour))
            // datetime is converted to Long and formatted with the pattern "MMM dd, yyyy", for
            // example "Mar 05, 2021".
            tv_date.text= GarsanixUtils.getDateFromTimestamp(recurringRequest.datetime.toLong(),"MMM dd, yyyy")
            sdv_image.setImageURI(recurringRequest.profile_image)
            val linkWorkHistory = activity.getString(R.string.work_history)
            val linkWorkHistoryPlaceholder = GarsanixUtils.getString(activity,linkWorkHistory)
            txt_work_history.movementMethod = LinkMovementMethod.getInstance()
            // The SPANNABLE buffer type is what allows the next step to cast the label's text to
            // Spannable so the underline can be attached.
            txt_work_history.setText(linkWorkHistoryPlaceholder, TextView.BufferType.SPANNABLE)
            // Underline the whole "work history" label
            (txt_work_history.text as Spannable).setSpan(
                UnderlineSpan(),
                linkWorkHistoryPlaceholder.indexOf(linkWorkHistoryPlaceholder),
                linkWorkHistoryPlaceholder.indexOf(linkWorkHistoryPlaceholder) + linkWorkHistoryPlaceholder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The checks run in order: a pending status comes first, then an in-progress
            // task_status, and anything else is shown as Accepted. Pending rows show the date and
            // hide the work-history label, while the other two states do the reverse.
            if (recurringRequest.status == context.getString(R.string.pending)) {
                tv_request_status.text= GarsanixUtils.getString(activity,activity.getString(R.string.Requested))
                tv_request_status.background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_requested)
                tv_date.visibility= View.VISIBLE
                txt_work_history.visibility= View.GONE

            } else if (recurringRequest.task_status == context.getString(R.string.in_progress)) {
                tv_request_status.text = GarsanixUtils.getString(activity,context.getString(R.string.In_Progress2))
                tv_date.visibility= View.GONE
                txt_work_history.visibility= View.VISIBLE
                tv_request_status.background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_yellow)
            } else {
                tv_request_status.text = GarsanixUtils.getString(activity,context.getString(R.string.Accepted))
                tv_request_status.background = ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_d5df8a)
                tv_date.visibility= View.GONE
                txt_work_history.visibility= View.VISIBLE
            }
            // Each tap builds a new WorkHistoryFragment that carries this row's request_id as
            // "request_id". The context must be a HomeActivity for the cast that reaches its
            // fragment manager.
            txt_work_history.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val workHistoryFragment =
                        WorkHistoryFragment()
                    val args = Bundle()
                    args.putInt("request_id", recurringRequest.request_id)
                    workHistoryFragment.setArguments(args)

                    val transaction = (context as HomeActivity).supportFragmentManager?.beginTransaction()
                    // The transaction is put on the back stack before it is committed, so pressing
                    // Back removes the added fragment and shows frameContainer's earlier content
                    // again.
                    transaction?.addToBackStack(null)
                    transaction?.add(R.id.frameContainer, workHistoryFragment)?.commit()
                }
            })

            // The listener is set again on every bind, so a recycled row always passes its current
            // request to itemClick.
            setOnClickListener {
                itemClick(recurringRequest)
            }
        }
    }
}
