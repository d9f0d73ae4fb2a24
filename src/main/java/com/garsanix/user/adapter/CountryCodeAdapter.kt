/*
 * Shows countries in a RecyclerView, one row per country with its name and, unless the mode string
 * is "for_country_name", its calling code prefixed by a plus string. Callers fill the list with
 * setListItems and empty it with clearList, and both redraw every row. A row tap goes to the
 * OnItemClick listener given to setOnItemClick, with the calling code, name and short code; with
 * no listener set, taps do nothing.
 */
package com.garsanix.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.R
import com.garsanix.user.models.CountryCodeData
import kotlinx.android.synthetic.main.item_country_code.view.*

class CountryCodeAdapter(
    private val context: Context,
    private val forCountryNameOrCode: String,
    private val itemClick: (item: CountryCodeData) -> Unit
) : RecyclerView.Adapter<CountryCodeAdapter.ViewHolder>() {

    // Null until setOnItemClick runs; each row captures the value at bind time, so rows bound
    // earlier keep a null listener until rebound.
    private var onItemClick: OnItemClick? = null
    private var countryList: MutableList<CountryCodeData> = mutableListOf()

    // Appends rather than replaces, so passing the same list twice shows each country twice; call
    // clearList first to swap contents.
    fun setListItems(countries: List<CountryCodeData>){
        this.countryList.addAll(countries)
        notifyDataSetChanged()
    }

    fun clearList(){
        this.countryList.clear()
        notifyDataSetChanged()
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_country_code, parent, false),itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(countryList[position],position,forCountryNameOrCode, context,onItemClick)
    }

    override fun getItemCount(): Int {
        return countryList.size
    }
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }
    // Returning the position gives every row its own view type, so a holder made for one position
    // is not reused at another.
    override fun getItemViewType(position: Int): Int {
        return position
    }
    class ViewHolder(view: View,private val itemClick: (item: CountryCodeData) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(
           codeData: CountryCodeData,
            position: Int,
            forCountryNameOrCode: String,
            context: Context,
            onItemClick: OnItemClick?
        ) {
            with(itemView) {
                this.txt_country_name.text= codeData.name
                this.txt_country_code.text=context.getString(R.string.plus)+codeData.callingCode
                // Any mode other than exactly "for_country_name", including a misspelled one,
                // shows the code.
                if (forCountryNameOrCode.equals("for_country_name")){
                    this.txt_country_code.visibility=View.GONE

                }else{
                    this.txt_country_code.visibility=View.VISIBLE

                }
                this.rel_country_code.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (onItemClick != null) {
                            onItemClick.onItemClick(codeData.callingCode,codeData.name,codeData.code)
                        }
                    }

                })

            }
        }
    }
    interface OnItemClick {
        fun onItemClick(countryCode: String, countryName: String, countryShortName: String)
    }
}
