/*
 * Shows a two-button alert as soon as it is constructed: the caller supplies the title and
 * message, OK runs the first listener and Cancel runs the second.
 */
package com.garsanix.user.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.garsanix.user.R;

public class PermissionDialog extends AlertDialog {

    public PermissionDialog(final Context context, DialogInterface.OnClickListener mListener, DialogInterface.OnClickListener mListener2, String msg, String title) {
        super(context);

        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        alert.setTitle(title);
        alert.setMessage(msg);

        alert.setPositiveButton(R.string.lbl_ok, mListener);
        alert.setNegativeButton(R.string.lbl_cancel, mListener2);
        // The dialog shown is the one the builder creates, not this instance, so it has to be
        // closed through the DialogInterface the listeners receive.
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
}
