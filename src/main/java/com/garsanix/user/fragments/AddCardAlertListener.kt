/*
 * Dialog button click listener that dismisses the AppCompat AlertDialog it was built with,
 * whatever button was pressed.
 */
package com.garsanix.user.fragments

import android.content.DialogInterface

internal class AddCardAlertListener(private  val alertDilog: androidx.appcompat.app.AlertDialog): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        alertDilog.dismiss()
    }
}
