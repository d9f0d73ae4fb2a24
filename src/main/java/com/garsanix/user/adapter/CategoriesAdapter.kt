/*
 * Shows category rows in a RecyclerView. setListItems appends the given categories and stores the
 * Context, and onBindViewHolder passes each category with that Context to ViewHolder.bindForecast.
 * bindForecast loads the category image through Fresco at a reduced 200 by 200 size, picks the
 * Spanish or default name, and shows a subcategory count when it is above zero. Taps on a row go
 * to the itemClick lambda given to the constructor. The lateinit context is read during binding,
 * so setListItems must run before any row binds.
 */
package com.garsanix.user.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.GetCategoryData
import kotlinx.android.synthetic.main.item_category.view.*

class CategoriesAdapter(private val itemClick: (GetCategoryData) -> Unit) : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    private var catList: MutableList<GetCategoryData> = mutableListOf()
    // Only setListItems assigns this. The list starts empty, so no row can bind before that call
    // sets it.
    private lateinit var context: Context

    fun setListItems(context: Context, catList: List<GetCategoryData>) {
        // New items are added after the existing ones rather than replacing them, so calling this
        // twice with the same list shows each category twice.
        this.catList.addAll(catList)
        this.context = context
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        // Every holder gets the same click lambda that was passed to the adapter.
        return ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(context, catList[position])
    }

    override fun getItemCount(): Int {
        return catList.size
    }

    // Every position is its own view type, so holders are only reused for the same row
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (GetCategoryData) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bindForecast(context: Context, category: GetCategoryData) {
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(category.category_image))
                .setResizeOptions(ResizeOptions(200, 200))
                .build()
            // Passing the old controller lets Fresco reuse it for this view instead of starting
            // from nothing on each bind.
            itemView.sdv_categories.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(itemView.sdv_categories.controller)
                .setImageRequest(imageRequest)
                .build()
            // Example: with selectedLang "es" and a null category_name_sp, the row falls back to
            // category_name. Any other language always shows category_name.
            if (GarsanixApplication.selectedLang == "es") {
                if (category.category_name_sp != null) {
                    itemView.txt_category_name.text = category.category_name_sp
                } else {
                    itemView.txt_category_name.text = category.category_name
                }
            } else {
                itemView.txt_category_name.text = category.category_name
            }
            // With a count of 0, txt_subcat_count keeps whatever visibility the layout declares.
            // With 3, the subcategories_count string is filled with "3".
            if (category.subcategorycount > 0) {
                itemView.txt_subcat_count.visibility = View.VISIBLE
                itemView.txt_subcat_count.text = context.getString(
                    R.string.subcategories_count,
                    category.subcategorycount.toString()
                )
            }
            // The listener captures the category from this bind, so a row reports the item it
            // currently shows.
            itemView.setOnClickListener { itemClick(category) }
        }
    }
}
