/*
 * Presents a bottom sheet of verification methods (email, text message and, when allowed,
 * fingerprint) plus cancel, and reports the choice through an OnItemClick callback. All views,
 * labels and click handlers are set up in the constructor, and the caller then registers a
 * listener with setOnItemClick and calls showDialog. Each option first dismisses the dialog and
 * then passes the plain string resource of that option to the listener. Receivers therefore
 * compare against resource text, not against the label shown on screen. Cancel, the back key or a
 * touch outside close it without any callback.
 */
package com.garsanix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.garsanix.user.R
import com.garsanix.user.utils.GarsanixUtils

class OTPSelectorDialog(activity: Activity, context: Context, title: String, showFingerPrint: Boolean) {
  internal var context: Context
  var activity: Activity

  private var onItemClick: OnItemClick? = null

  private var dialog: Dialog? = null

  private lateinit var tvTitle: TextView
  private lateinit var tvEmail: TextView
  private lateinit var tvText: TextView
  private lateinit var tvFingerprint: TextView
  private lateinit var viewFingerprint: View
  private lateinit var tvCancel: TextView

  init {
    this.context = context
    this.activity = activity
    dialog = Dialog(this.context, R.style.DialogSlideAnim)
    // requestWindowFeature has to run before setContentView, because Android rejects feature
    // requests once content has been added.
    dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    dialog!!.setCancelable(true)
    dialog!!.setContentView(R.layout.dialog_otp)
    dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // The slide style, bottom gravity and full-width, content-height layout make the window appear
    // as a sheet along the bottom edge.
    dialog!!.window!!.setGravity(Gravity.BOTTOM)
    dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

    tvTitle = dialog!!.findViewById(R.id.tv_title)
    tvEmail = dialog!!.findViewById(R.id.tv_email)
    tvText = dialog!!.findViewById(R.id.tv_text)
    tvFingerprint = dialog!!.findViewById(R.id.tv_fingerprint)
    viewFingerprint = dialog!!.findViewById(R.id.view_fingerprint)
    tvCancel = dialog!!.findViewById(R.id.tv_cancel)

    tvEmail.setOnClickListener {
      dialog!!.dismiss()
      // Because of the safe call, a tap made before setOnItemClick only dismisses the dialog.
      onItemClick?.onItemClick(this.activity.getString(R.string.email))
    }

    // The title is run through GarsanixUtils.getString like the fixed labels, so callers pass the
    // raw text.
    tvTitle.setText(GarsanixUtils.getString(this.activity, title))
    tvEmail.setText(GarsanixUtils.getString(this.activity, this.activity.getString(R.string.email)))
    tvText.setText(GarsanixUtils.getString(this.activity, this.activity.getString(R.string.Text_Message)))
    tvFingerprint.setText(GarsanixUtils.getString(this.activity, this.activity.getString(R.string.Fingerprint)))
    tvCancel.setText(GarsanixUtils.getString(this.activity, this.activity.getString(R.string.lbl_cancel)))

    tvText.setOnClickListener {
      dialog!!.dismiss()
      // The value sent is the Text_Message resource that receivers compare against.
      onItemClick?.onItemClick(this.activity.getString(R.string.Text_Message))
    }

    val fingerprintManager = FingerprintManagerCompat.from(this.context)

    // Fingerprint is offered only when all three conditions hold: the device has a sensor, at
    // least one fingerprint is enrolled, and the caller passed showFingerPrint as true. For
    // example, showFingerPrint true on a device with no enrolled prints still hides both the
    // option and its separator.
    if (fingerprintManager.isHardwareDetected
      && fingerprintManager.hasEnrolledFingerprints()
      && showFingerPrint) {

      tvFingerprint.visibility = View.VISIBLE
      viewFingerprint.visibility = View.VISIBLE

    } else {
      tvFingerprint.visibility = View.GONE
      viewFingerprint.visibility = View.GONE
    }

    tvFingerprint.setOnClickListener {
      dialog!!.dismiss()
      onItemClick?.onItemClick(this.activity.getString(R.string.Fingerprint))
    }

    tvCancel.setOnClickListener { dialog!!.dismiss() }

  }

  fun setOnItemClick(onItemClick: OnItemClick) {
    this.onItemClick = onItemClick
  }

  fun showDialog() {
    dialog!!.show()
  }

  interface OnItemClick {
    fun onItemClick(selectedItem: String)
  }
}
