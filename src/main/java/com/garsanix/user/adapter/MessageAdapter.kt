/*
 * Renders a chat thread from FirebaseMessageModel entries, choosing one of four row layouts from
 * who sent each message and whether it is text or an image. getItemViewType maps a message to a
 * code from 1 to 4. onCreateViewHolder passes that code to the ViewHolder, and bindForecast uses
 * it to fill the time, text or image views of that layout. Every row sends a tap on its whole view
 * to itemClick with the message it shows.
 */
package com.garsanix.user.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.garsanix.user.R
import com.garsanix.user.firebasedb.firebasemodels.FirebaseMessageModel
import com.garsanix.user.utils.GarsanixUtils
import kotlinx.android.synthetic.main.item_receiver_photo.view.*
import kotlinx.android.synthetic.main.item_reciever_text.view.*
import kotlinx.android.synthetic.main.item_sender_photo.view.*
import kotlinx.android.synthetic.main.item_sender_text.view.*

class MessageAdapter(private val messageList: ArrayList<FirebaseMessageModel>,
                     private val itemClick: (item: FirebaseMessageModel) -> Unit) : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {
    // Row codes shared with onCreateViewHolder; bindForecast matches the same values as literals,
    // so both places must change together.
    private val senderText = 1
    private val recieverText = 2
    private val senderImage = 3
    private val recieverImage = 4
    // isProvider() false puts a message on the sender side, true on the receiver side; type 1 is
    // text, 2 is image, anything else falls back to text. For example, false with type 2 gives
    // senderImage, 3, and true with type 7 gives recieverText, 2.
    override fun getItemViewType(position: Int): Int {
        val currentMessage = messageList[position]
        return if (!currentMessage.isProvider()) {
            if (currentMessage.getType()===1) {
                senderText
            }else if(currentMessage.getType()===2){
                senderImage
            }else senderText
        } else {
            if (currentMessage.getType()===1) {
                recieverText
            }else if(currentMessage.getType()===2){
                recieverImage
            }else recieverText
        }
    }

    // The holder keeps viewType so bindForecast touches only the views that exist in the layout
    // picked here.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view1 = LayoutInflater.from(parent.context).inflate(R.layout.item_sender_text, parent, false)
        val view2 = LayoutInflater.from(parent.context).inflate(R.layout.item_reciever_text, parent, false)
        val view3 = LayoutInflater.from(parent.context).inflate(R.layout.item_sender_photo, parent, false)
        val view4 = LayoutInflater.from(parent.context).inflate(R.layout.item_receiver_photo, parent, false)
        return  when (viewType) {
            senderText -> {  ViewHolder(view1, itemClick,viewType)}
            recieverText -> { ViewHolder(view2,itemClick, viewType)}
            senderImage -> { ViewHolder(view3, itemClick,viewType)}
            recieverImage -> { ViewHolder(view4, itemClick,viewType)}
            else -> {
                ViewHolder(view2,itemClick, viewType)
            }
        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(messageList[position])
    }

    override fun getItemCount(): Int {
        return messageList.size
    }
    class ViewHolder(view: View, val itemClick: (item: FirebaseMessageModel) -> Unit, private val viewType: Int) : RecyclerView.ViewHolder(view) {
        fun bindForecast(firebaseMessageModel: FirebaseMessageModel) {
            with(itemView) {
                // Set on every bind so the lambda gets the message now shown, not one from an
                // earlier position this holder displayed.
                setOnClickListener { itemClick(firebaseMessageModel) }

                // The branches use the literals 1 to 4 that match senderText, recieverText,
                // senderImage and recieverImage. An unmatched type sets no text, so the row keeps
                // its old or empty values.
                when(viewType){
                    1-> {
                        this.tv_text_sender.text = firebaseMessageModel.getMessage()
                        // The timestamp is turned into a string and parsed as a Long, so a value
                        // that is not a whole number throws NumberFormatException here.
                        this.tv_sender_time.text= GarsanixUtils.gmttoLocalDateWithoutTime(firebaseMessageModel.getTimestamp().toString().toLong(), "hh:mm a")
                    }
                    2->{
                        this.tv_text_reciever.text = firebaseMessageModel.getMessage()
                        this.tv_receiver_time.text=GarsanixUtils.gmttoLocalDateWithoutTime(firebaseMessageModel.getTimestamp().toString().toLong(), "hh:mm a")
                    }
                    3->{
                        this.tv_image_sender_time.text=GarsanixUtils.gmttoLocalDateWithoutTime(firebaseMessageModel.getTimestamp().toString().toLong(), "hh:mm a")

                        // ResizeOptions(200, 200) asks Fresco to decode the picture downsized
                        // toward 200 by 200 pixels instead of at full size.
                        val uri = Uri.parse(firebaseMessageModel.getImageUrl())
                        val request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(ResizeOptions(200, 200)).build()
                        // Handing the current controller to setOldController lets Fresco reuse it
                        // when the holder is recycled.
                        this.sdv_sender.controller= Fresco.newDraweeControllerBuilder()
                            .setOldController(this.sdv_sender.controller)
                            .setImageRequest(request)
                            .build()
                    }
                    4->{
                        // Same steps as the sender image branch, written into the receiver
                        // layout's views.
                        this.tv_image_receiver_time.text=GarsanixUtils.gmttoLocalDateWithoutTime(firebaseMessageModel.getTimestamp().toString().toLong(), "hh:mm a")

                        val uri = Uri.parse(firebaseMessageModel.getImageUrl())
                        val request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(ResizeOptions(200, 200)).build()
                        this.sdv_receiver.controller= Fresco.newDraweeControllerBuilder()
                            .setOldController(this.sdv_receiver.controller)
                            .setImageRequest(request)
                            .build()

                    }
                }
            }
        }
    }
}
