/*
 * Renders each ReviewListItem into an item_review row. onBindViewHolder fills the row through the
 * holder's bindForecast, looking up each view by id. A tap on the row passes that review to the
 * lambda given to the constructor.
 */
package com.garsanix.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.garsanix.user.R
import com.garsanix.user.models.ReviewListItem

/**
 * Rows of a provider's reviews: reviewer photo and name, rating, text and date.
 */
class ReviewAdapter(
    private val reviewList: List<ReviewListItem>,
    private val context: Context,
    private val itemClick: (ReviewListItem) -> Unit
) : RecyclerView.Adapter<ReviewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_review, parent, false)
        return ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(context, reviewList[position])
    }

    override fun getItemCount(): Int = reviewList.size

    class ViewHolder(view: View, private val itemClick: (ReviewListItem) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(context: Context, review: ReviewListItem) {
            // The reviewer's fields come from the nested users object.
            itemView.findViewById<SimpleDraweeView>(R.id.sdv_reviewer).setImageURI(review.users.profile_image)
            itemView.findViewById<AppCompatTextView>(R.id.txt_reviewer_name).text =
                context.getString(R.string.fullname, review.users.first_name, review.users.last_name)
            itemView.findViewById<AppCompatRatingBar>(R.id.rb_review).rating = review.rating
            itemView.findViewById<AppCompatTextView>(R.id.txt_review).text = review.review
            // created_at is shown exactly as received, with no date formatting.
            itemView.findViewById<AppCompatTextView>(R.id.txt_review_date).text = review.created_at
            // The listener is set again on every bind, so a reused row reports the review it
            // currently shows.
            itemView.setOnClickListener { itemClick(review) }
        }
    }
}
