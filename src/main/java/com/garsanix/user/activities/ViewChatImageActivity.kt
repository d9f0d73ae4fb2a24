package com.garsanix.user.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garsanix.user.R
import kotlinx.android.synthetic.main.activity_view_chat_image.*

/** Shows a chat photo, given by its url in the "image_url" extra, on the whole screen. */
class ViewChatImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_chat_image)
        // Fresco, initialised in GarsanixApplication.onCreate, loads the url into the drawee view.
        sdv_chat_image.setImageURI(intent.getStringExtra("image_url"))
    }
}
