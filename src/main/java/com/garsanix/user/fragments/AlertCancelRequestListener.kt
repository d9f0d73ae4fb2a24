/*
 * Dialog button click listener that dismisses the AlertDialog it was built with, ignoring the
 * button index.
 */
package com.garsanix.user.fragments

import android.content.DialogInterface

internal class AlertCancelRequestListener(private val alertDilog: androidx.appcompat.app.AlertDialog) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        alertDilog.dismiss()
    }
}
