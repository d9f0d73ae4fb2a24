/*
 * Displays a list of strings, one text row per entry, read straight from the list passed to the
 * constructor. The adapter holds that list by reference and has no update method, so the owner
 * must call a notify method after changing it. As in CountryCodeAdapter, getItemViewType returns
 * the position, giving each row its own view type.
 */
package com.garsanix.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.R
import kotlinx.android.synthetic.main.demo_item.view.*
import java.util.ArrayList

class DemoRecyclerViewAdapter(
    private val context: Context,
    private val items: ArrayList<String>,
    private val itemClick: (item: String) -> Unit
) : RecyclerView.Adapter<DemoRecyclerViewAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.demo_item, parent, false),itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(items[position], context)
    }

    override fun getItemCount(): Int {
        return items.size
    }
    override fun getItemViewType(position: Int): Int {
        return position
    }
    class ViewHolder(view: View, private val itemClick: (item: String) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(
            item: String, context: Context) {
            with(itemView) {
                this.tvAnimalName.text = item


            }
        }
    }

}
