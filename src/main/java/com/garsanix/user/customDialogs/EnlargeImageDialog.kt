/*
 * Shows one image at full size in a dialog with no title and a transparent window background. The
 * constructor builds the dialog, inflates its layout, loads the image string into the Fresco view
 * and wires the close icon, so showDialog only displays what is already prepared. The user closes
 * it with the icon, the back key or a touch outside.
 */
package com.garsanix.user.customDialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.garsanix.user.R

class EnlargeImageDialog(context: Context, image: String) {
    internal var context: Context
    var image: String
    private var dialog: Dialog? = null
    private lateinit var sdvPhotos: SimpleDraweeView
    private lateinit var ivDismissDialog: AppCompatImageView

    init {
        this.context = context
        this.image = image
        dialog = Dialog(this.context)
        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_enlarge_photo)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        sdvPhotos = dialog!!.findViewById(R.id.sdvPicture)
        ivDismissDialog = dialog!!.findViewById(R.id.ivDismissDialog)

        // The drawee view parses the string as a URI.
        sdvPhotos.setImageURI(this.image)

        ivDismissDialog.setOnClickListener { dialog!!.dismiss() }
    }

    fun showDialog() {
        dialog!!.show()
    }

}
