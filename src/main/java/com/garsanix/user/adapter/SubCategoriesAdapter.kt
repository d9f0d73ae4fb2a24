/*
 * Shows sub-categories as rows with an image and a name, choosing the name by the app's selected
 * language, and passes the tapped SubCategoryData to itemClick. setListItems appends the new items
 * and also stores the Context that onBindViewHolder hands to each holder. Because getItemCount is
 * zero until the first setListItems call, no row is bound before that Context is set.
 */
package com.garsanix.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.models.SubCategoryData

class SubCategoriesAdapter(private val itemClick: (SubCategoryData) -> Unit) : RecyclerView.Adapter<SubCategoriesAdapter.ViewHolder>()
{
    private var catList = ArrayList<SubCategoryData>()

    /**
     * Set only by setListItems; reading it earlier would throw, and the empty starting list keeps
     * that from happening.
     */
    private lateinit var context : Context


    /**
     * Items are appended to any already held, so calling this twice shows both lists one after the
     * other.
     */
    fun setListItems(context: Context,catList: List<SubCategoryData>) {
        this.catList.addAll(catList)
        this.context = context
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return ViewHolder(view,itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bindForecast(context,catList[position])
    }

    override fun getItemCount(): Int {
        return catList.size
    }

    /**
     * Each position gets its own view type, so holders are not shared between positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (SubCategoryData) -> Unit) : RecyclerView.ViewHolder(view){
        fun bindForecast (context: Context,category: SubCategoryData) {

            itemView.findViewById<SimpleDraweeView>(R.id.sdv_categories).setImageURI(category.category_image)
            // With selectedLang "es" and category_name_sp present, the Spanish name is shown; with
            // "es" but a null Spanish name, or with any other language, category_name is used.
            if(GarsanixApplication.selectedLang == "es"){
                if (category.category_name_sp != null){
                    itemView.findViewById<AppCompatTextView>(R.id.txt_category_name).text = category.category_name_sp
                }else{
                    itemView.findViewById<AppCompatTextView>(R.id.txt_category_name).text = category.category_name
                }
            }else{
                itemView.findViewById<AppCompatTextView>(R.id.txt_category_name).text = category.category_name
            }
            itemView.setOnClickListener {
                itemClick(category)
            }
        }
    }
}
