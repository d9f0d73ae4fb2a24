/*
 * Shows work history grouped by working date, one row per HistoryList entry. Each row holds start
 * and end time labels and a nested RecyclerView that lists that day's time slots through
 * RecurringTimeSlotsAdapter. A detail tap on a nested slot is forwarded to the OnItemClick
 * listener registered with setOnItemClick. A listener must be registered before any slot detail is
 * tapped.
 */
package com.garsanix.user.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.R
import com.garsanix.user.models.HistoryList
import com.garsanix.user.models.TimeSlotHistory
import com.garsanix.user.utils.GarsanixUtils
import kotlinx.android.synthetic.main.item_work_history.view.*

class WorkHistoryAdapter(private val activity: Activity,
                         private val context: Context,
                         private val workHistoryList: ArrayList<HistoryList>,
                         private val itemClick: (HistoryList) -> Unit): RecyclerView.Adapter<WorkHistoryAdapter.ViewHolder>() {

    // Stays null until setOnItemClick is called.
    private var onItemClick: OnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkHistoryAdapter.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_work_history, parent, false)
        return ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: WorkHistoryAdapter.ViewHolder, position: Int) {
        // The listener is passed in at bind time, so one registered later reaches only rows bound
        // after that.
        holder.bindForecast(workHistoryList[position], context, activity, onItemClick)
    }

    override fun getItemCount(): Int {
        return workHistoryList.size
    }

    interface OnItemClick{
        fun onViewDetailClick(history_id: Int)
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    // Every row gets its own view type, so rows are never recycled into other positions
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (HistoryList) -> Unit) : RecyclerView.ViewHolder(view){

        fun bindForecast(historyList: HistoryList, context: Context, activity: Activity, onItemClick:OnItemClick?) {
            itemView.txt_start_time.text = GarsanixUtils.getString(activity, context.getString(R.string.start_time))
            itemView.txt_end_time.text = GarsanixUtils.getString(activity, context.getString(R.string.end_time))

            // The slots are copied into a new list, so the nested adapter gets its own ArrayList
            // for this row.
            val list = ArrayList<TimeSlotHistory>()

            itemView.txt_date.text = historyList.workingDate
            list.addAll(historyList.timeSlot)

            // A new layout manager and a new nested adapter are created on every bind, replacing
            // those of any earlier bind of this holder.
            val manager = LinearLayoutManager(context)
            itemView.rv_time_slots.layoutManager = manager
            // The empty lambda ignores plain item clicks from the nested adapter, so only detail
            // clicks travel upward.
            val adapter = RecurringTimeSlotsAdapter(activity, context, list) {
            }
            itemView.rv_time_slots.adapter = adapter
            adapter.setOnItemClick(object : RecurringTimeSlotsAdapter.OnItemClick{
                override fun onViewDetailClick(history_id: Int) {
                    // The !! throws if no listener was registered before this row was bound.
                    onItemClick!!.onViewDetailClick(history_id)
                }
            })

        }
    }

}
