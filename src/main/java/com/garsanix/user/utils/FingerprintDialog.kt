/*
 * A scan runs only while the dialog is resumed: each onResume starts one with a fresh
 * CancellationSignal, and onPause cancels it. Title and subtitle come from the arguments Bundle,
 * and the listener comes from a field that only newInstance sets. A finger that does not match
 * only updates the status text, and the scan goes on.
 */
package com.garsanix.user.utils

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.DialogFragment
import com.garsanix.user.R

/**
 * Asks for a fingerprint while shown and reports the outcome to its OnDialogClickListener: a match
 * closes it with onAuthenticated, an unrecoverable sensor error with onError, the cancel button or
 * back with onCancel.
 */
class FingerprintDialog : DialogFragment() {

    interface OnDialogClickListener {
        fun onAuthenticated()
        fun onError()
        fun onCancel()
    }

    private var listener: OnDialogClickListener? = null
    /**
     * Replaced on each resume, since a cancelled signal stays cancelled and cannot start a new
     * scan.
     */
    private var cancellationSignal: CancellationSignal? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_fingerprint, container, false)
        view.findViewById<AppCompatTextView>(R.id.txt_fingerprint_title).text = arguments?.getString(ARG_TITLE)
        view.findViewById<AppCompatTextView>(R.id.txt_fingerprint_subtitle).text = arguments?.getString(ARG_SUBTITLE)
        // Calls cancel rather than dismiss, so onCancel runs and the listener gets onCancel, just
        // as with back.
        view.findViewById<AppCompatTextView>(R.id.txt_fingerprint_cancel).setOnClickListener { dialog?.cancel() }
        return view
    }

    override fun onResume() {
        super.onResume()
        cancellationSignal = CancellationSignal()
        FingerprintManagerCompat.from(requireContext()).authenticate(null, 0, cancellationSignal,
            object : FingerprintManagerCompat.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws if
                    // state has already been saved.
                    dismissAllowingStateLoss()
                    listener?.onAuthenticated()
                }

                override fun onAuthenticationFailed() {
                    // view is null after the view is destroyed, so a late failure changes nothing.
                    view?.findViewById<AppCompatTextView>(R.id.txt_fingerprint_status)?.setText(R.string.fingerprint_not_recognized)
                }

                override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                    // Our own cancel (pause or dismiss) also ends here; only the sensor's errors count
                    if (cancellationSignal?.isCanceled == false) {
                        dismissAllowingStateLoss()
                        listener?.onError()
                    }
                }
            }, null)
    }

    override fun onPause() {
        super.onPause()
        cancellationSignal?.cancel()
    }

    /**
     * Dismissing does not cancel, so onAuthenticated and onError never also bring onCancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    companion object {
        const val FRAGMENT_TAG = "FingerprintDialog"
        private const val ARG_TITLE = "title"
        private const val ARG_SUBTITLE = "subtitle"

        /**
         * Title and subtitle go into arguments, which survive recreation; the listener is kept
         * only in the field.
         */
        fun newInstance(title: String, subtitle: String, listener: OnDialogClickListener): FingerprintDialog {
            val dialog = FingerprintDialog()
            dialog.arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_SUBTITLE, subtitle)
            }
            dialog.listener = listener
            return dialog
        }
    }
}
