package com.garsanix.user.fragments

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** A dialog button listener that simply dismisses the dialog. */
internal class DismissDialogListener(private val alertDialog: AlertDialog) :
        DialogInterface.OnClickListener {
    /**
     * Ignores which button was pressed; any button closes the dialog it was built with.
     */
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        alertDialog.dismiss()
    }
}
