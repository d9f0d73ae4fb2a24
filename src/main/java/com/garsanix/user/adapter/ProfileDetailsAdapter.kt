/*
 * Shows service options as item_service_offered rows, one per CategoriesModel entry. Binding sets
 * no text or image. It only attaches a click listener that passes the row's category to the
 * itemClick callback, which the holder gets when it is built.
 */
package com.garsanix.user.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garsanix.user.R
import com.garsanix.user.models.CategoriesModel

/**
 * [ProfileDetailsAdapter] is used to show service options
 *
 */
class ProfileDetailsAdapter(private val categoriesList: List<CategoriesModel>, private val itemClick: (CategoriesModel) -> Unit) : RecyclerView.Adapter<ProfileDetailsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_service_offered, parent, false), itemClick
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(categoriesList[position])
    }

    override fun getItemCount(): Int = categoriesList.size
    /**
     * Returning the position makes every row its own view type, so holders are only reused for the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (CategoriesModel) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(category: CategoriesModel) {
            with(category) {
                // The whole row is clickable, and the lambda captures the category from this bind.
                itemView.run { setOnClickListener { itemClick(category) } }
            }
        }
    }
}
