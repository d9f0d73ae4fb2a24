/*
 * Lists the slots of a recurring service date, giving each row two tap paths. A tap on the row
 * calls the itemClick lambda from the constructor. A tap on "view details" calls the OnItemClick
 * listener set through setOnItemClick, passing the slot's history id. That listener is read when a
 * row is bound, so setting it late reaches only rows bound afterwards.
 */
package com.garsanix.user.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.R
import com.garsanix.user.models.TimeSlotHistory
import com.garsanix.user.utils.GarsanixUtils
import kotlinx.android.synthetic.main.item_recurring_time_slot.view.*

/**
 * One row per worked time slot of a working date; "view details" hands the slot's history id on.
 */
class RecurringTimeSlotsAdapter(private val activity: Activity,
                                private val context: Context,
                                private val timeSlotList: ArrayList<TimeSlotHistory>,
                                private val itemClick: (TimeSlotHistory) -> Unit) : RecyclerView.Adapter<RecurringTimeSlotsAdapter.ViewHolder>() {

    // This is null until setOnItemClick runs, and while it is null a "view details" tap does
    // nothing.
    private var onItemClick: OnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recurring_time_slot, parent, false)
        return ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The current listener is passed on each bind, which is why rows bound before
        // setOnItemClick keep a null one.
        holder.bindForecast(timeSlotList[position], context, activity, onItemClick)
    }

    override fun getItemCount(): Int {
        return timeSlotList.size
    }

    interface OnItemClick {
        fun onViewDetailClick(history_id: Int)
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    class ViewHolder(view: View, private val itemClick: (TimeSlotHistory) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bindForecast(timeSlot: TimeSlotHistory, context: Context, activity: Activity, onItemClick: OnItemClick?) = with(itemView) {
            // Times are milliseconds as strings; a slot still running has an empty end time.
            tv_start_time.text = GarsanixUtils.getDateTimeFirebase(timeSlot.starttime.toLong(), "hh:mm a")
            // An empty end time shows "-". Otherwise the milliseconds are formatted as 12-hour
            // time with AM/PM.
            tv_end_time.text = if (timeSlot.endtime == "") "-" else GarsanixUtils.getDateTimeFirebase(timeSlot.endtime.toLong(), "hh:mm a")
            txt_view_details.text = GarsanixUtils.getString(activity, context.getString(R.string.view_details))
            // history_id is passed on without any check.
            txt_view_details.setOnClickListener { onItemClick?.onViewDetailClick(timeSlot.history_id) }
            // The whole row hands the full TimeSlotHistory to the constructor's lambda.
            setOnClickListener { itemClick(timeSlot) }
        }
    }
}
