/*
 * Shows a list of states by name in a RecyclerView. Rows are held in stateList: setListItems
 * appends to it and clearList empties it, and each call is followed by a full redraw. Tapping a
 * row's name text reports that state's name and code to the OnItemClick listener registered with
 * setOnItemClick. With no listener set, the tap does nothing.
 */
package com.garsanix.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.R
import com.garsanix.user.models.StateList

class StateAdapter(private val context: Context,private val itemClick: (StateList) -> Unit) : RecyclerView.Adapter<StateAdapter.ViewHolder>(){

    private var stateList = ArrayList<StateList>()

    private var onItemClick : OnItemClick? = null

    /**
     * Appends rather than replaces, so duplicates are kept; call clearList first to show only the
     * new states.
     */
    fun setListItems(states: List<StateList>) {
        this.stateList.addAll(states)
        notifyDataSetChanged()
    }
    fun clearList() {
        this.stateList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_state_list, parent, false)
        return ViewHolder(view,itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(stateList[position],position,context,onItemClick)
    }

    override fun getItemCount(): Int {
        return stateList.size
    }

    fun setOnItemClick(onItemClick: OnItemClick){
        this.onItemClick = onItemClick
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only reused for the
     * same position.
     */
    override fun getItemViewType(position: Int) = position

    class ViewHolder(view: View, private val itemClick: (StateList) -> Unit) : RecyclerView.ViewHolder(view){
        fun bindForecast (stateData: StateList, position: Int,context: Context,onItemClick: OnItemClick?) {
            with(itemView) {
                findViewById<AppCompatTextView>(R.id.txt_state_name).text = stateData.name
                // The listener is passed in at bind time, so one registered later only takes
                // effect on rows bound after that.
                findViewById<AppCompatTextView>(R.id.txt_state_name).setOnClickListener {
                    onItemClick?.onItemClick(stateData.name, stateData.code)
                }
            }
        }
    }

    interface OnItemClick{
        fun onItemClick(stateName: String, stateCode: String)
    }

}
