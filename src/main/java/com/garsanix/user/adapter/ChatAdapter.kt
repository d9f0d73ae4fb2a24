/*
 * Renders a chat thread from an ArrayList of DummyMessages, using four layouts for sent text,
 * received text, sent images and received images. getItemViewType maps each message's uerType and
 * messageType to one of the constants 1 to 4. onCreateViewHolder inflates the matching layout and
 * passes that number into the holder, and bindForecast switches on the same number to fill the
 * right views. The view type is the only state shared across these steps, so the adapter's
 * constants and the literals in the holder must stay aligned. Every row forwards taps to the
 * itemClick lambda.
 */
package com.garsanix.user.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.user.R
import com.garsanix.user.models.DummyMessages
import kotlinx.android.synthetic.main.item_receiver_photo.view.*
import kotlinx.android.synthetic.main.item_reciever_text.view.*
import kotlinx.android.synthetic.main.item_sender_photo.view.*
import kotlinx.android.synthetic.main.item_sender_text.view.*

class ChatAdapter(
    private val messages: ArrayList<DummyMessages>,
    private val itemClick: (DummyMessages) -> Unit
) :
    RecyclerView.Adapter<ChatAdapter.ViewHolder>() {
    // These view-type constants are returned by getItemViewType and matched by literal values in
    // ViewHolder.bindForecast.
    private val senderText = 1
    private val recieverText = 2
    private val senderImage = 3
    private val recieverImage = 4

    override fun getItemViewType(position: Int): Int {
        // A uerType of 1 marks a sent message, and any other value marks a received one. Within
        // each, a messageType of 2 picks the image layout and every other value picks the text
        // layout. Example: uerType 1 with messageType 5 gives senderText (1), and uerType 0 with
        // messageType 2 gives recieverImage (4).
        return if (messages[position].uerType == 1) {
            if (messages[position].messageType == 1)
                senderText
            else {
                if (messages[position].messageType == 2)
                    senderImage
                else
                    senderText
            }

        } else {

            if (messages[position].messageType == 1)
                recieverText
            else {
                if (messages[position].messageType == 2)
                    recieverImage
                else
                    recieverText
            }
        }
    }

    // All four layouts are inflated on every call even though only one is returned.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view1 =
            LayoutInflater.from(parent.context).inflate(R.layout.item_sender_text, parent, false)
        val view2 =
            LayoutInflater.from(parent.context).inflate(R.layout.item_reciever_text, parent, false)
        val view3 =
            LayoutInflater.from(parent.context).inflate(R.layout.item_sender_photo, parent, false)
        val view4 =
            LayoutInflater.from(parent.context).inflate(R.layout.item_receiver_photo, parent, false)
        // viewType comes from getItemViewType, so it is always one of the four constants.
        return when (viewType) {
            senderText -> {
                ViewHolder(view1, itemClick, viewType)
            }
            recieverText -> {
                ViewHolder(view2, itemClick, viewType)
            }
            senderImage -> {
                ViewHolder(view3, itemClick, viewType)
            }
            // Received images, the only type left
            else -> {
                ViewHolder(view4, itemClick, viewType)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The adapter holds the caller's own ArrayList, so it reads the current contents at bind
        // time.
        holder.bindForecast(messages[position])
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    class ViewHolder(
        view: View,
        private val itemClick: (DummyMessages) -> Unit,
        private val viewType: Int
    ) : RecyclerView.ViewHolder(view) {

        /**
         * The holder picks views by the numeric view type, which must stay equal to the constants
         * in the adapter: 1 sender text, 2 received text, 3 sender image, 4 received image.
         */
        fun bindForecast(message: DummyMessages) {
            // This URI is built from message.image under the res scheme for every message, but
            // only view types 3 and 4 use it.
            val url = Uri.Builder()
                .scheme("res")
                .path(message.image.toString())
                .build()

            // The listener is set before the switch, so text rows and image rows both forward taps
            // with the bound message.
            itemView.setOnClickListener { itemClick(message) }
            // There is no branch for other values, so a holder with any other viewType keeps its
            // layout's default content.
            when (viewType) {
                1 -> {
                    itemView.tv_text_sender.text = message.textMessage
                    itemView.tv_sender_time.text = message.textTime
                }
                2 -> {
                    itemView.tv_text_reciever.text = message.textMessage
                    itemView.tv_receiver_time.text = message.textTime
                }
                3 -> {
                    itemView.tv_image_sender_time.text = message.textTime
                    itemView.sdv_sender.setImageURI(url)
                }
                4 -> {
                    itemView.tv_image_receiver_time.text = message.textTime
                    itemView.sdv_receiver.setImageURI(url)
                }
            }
        }
    }
}
