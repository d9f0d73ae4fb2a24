/*
 * Fills items_photos rows from a list of Spimage, loading each image_url into a SimpleDraweeView.
 * The Activity given at construction is handed to every row on bind, because the enlarge dialog is
 * built from it.
 */
package com.garsanix.user.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.garsanix.user.R
import com.garsanix.user.customDialogs.EnlargeImageDialog
import com.garsanix.user.models.Spimage

/**
 * A provider's photos in a row; a tap shows the photo enlarged.
 */
class SPProfilePhotosAdapter(
    private val photosList: List<Spimage>,
    private val activity: Activity
) : RecyclerView.Adapter<SPProfilePhotosAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.items_photos, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(photosList[position], activity)
    }

    override fun getItemCount(): Int = photosList.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindForecast(photo: Spimage, activity: Activity) {
            itemView.findViewById<SimpleDraweeView>(R.id.sdv_photo).setImageURI(photo.image_url)
            // Each tap builds a new EnlargeImageDialog for the bound photo; the listener is
            // replaced on rebind, so a recycled row opens the photo it shows now.
            itemView.setOnClickListener { EnlargeImageDialog(activity, photo.image_url).showDialog() }
        }
    }
}
