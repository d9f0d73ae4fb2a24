/*
 * Inflates an items_photos row for each CategoriesModel entry in categoriesList. On each bind, the
 * adapter passes the holder that entry together with its own context and activity. The holder
 * receives the itemClick callback when it is created.
 */
package com.garsanix.user.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garsanix.user.R
import com.garsanix.user.models.CategoriesModel

/**
 * [ProfilePhotosAdapter] is used to show image list
 *
 */
class ProfilePhotosAdapter(private val categoriesList: List<CategoriesModel>, private val context: Context, private val activity: Activity, private val itemClick: (CategoriesModel) -> Unit) : RecyclerView.Adapter<ProfilePhotosAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.items_photos, parent, false), itemClick
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(categoriesList[position], context, activity)
    }

    override fun getItemCount(): Int = categoriesList.size
    /**
     * Each position is treated as a separate view type, so a holder is only reused for the
     * position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (CategoriesModel) -> Unit) : RecyclerView.ViewHolder(view) {
        /**
         * Takes the row's entry and the adapter's context and activity on every bind.
         */
        fun bindForecast(category: CategoriesModel, context: Context, activity: Activity) {
        }
    }
}
