/*
 * Click listener that dismisses the alert dialog it was built with, whichever button was pressed.
 */
package com.garsanix.user.activities

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

class DismissDialogListener(private val alertDialog: AlertDialog) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        alertDialog.dismiss()
    }
}
