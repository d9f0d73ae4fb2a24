/*
 * Binds a fixed list of Spcategory items to item_service_offered rows, one name per row, and
 * passes each tapped category to the itemClick callback given at construction. Rows are looked up
 * by position in categoriesList, which is never changed here, so the item count is its size.
 */
package com.garsanix.user.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.Spcategory

/**
 * One chip per category a provider offers; Spanish users see the Spanish name.
 */
class SPCategoriesAdapter(
    private val categoriesList: List<Spcategory>,
    private val itemClick: (Spcategory) -> Unit
) : RecyclerView.Adapter<SPCategoriesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_service_offered, parent, false), itemClick
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(categoriesList[position])
    }

    override fun getItemCount(): Int = categoriesList.size

    class ViewHolder(view: View, private val itemClick: (Spcategory) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(category: Spcategory) {
            // Any selectedLang other than "es", an unset one included, shows category_name.
            itemView.findViewById<AppCompatTextView>(R.id.txt_category).text =
                if (GarsanixApplication.selectedLang == "es") category.category_name_sp else category.category_name
            // Set again on every bind, so a recycled row reports the category it now shows.
            itemView.setOnClickListener { itemClick(category) }
        }
    }
}
