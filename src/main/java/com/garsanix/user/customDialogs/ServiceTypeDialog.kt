/*
 * Presents a bottom sheet that asks the user to pick a one-time or recurring service, with a
 * cancel option, and hands the choice to an OnItemClick callback. The constructor builds the
 * window, inflates the layout, and sets the labels and click handlers. The caller must call
 * setOnItemClick before showDialog, because the option handlers dereference the listener with !!
 * and throw if none is set. Each option dismisses the dialog first and passes the plain string
 * resource, not the label shown on screen, to the listener.
 */
package com.garsanix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import com.garsanix.user.R
import com.garsanix.user.utils.GarsanixUtils

class ServiceTypeDialog(activity: Activity, context: Context) {
  internal var context: Context
  var activity: Activity

  private var onItemClick: OnItemClick? = null

  private var dialog: Dialog? = null

  private lateinit var tvTitle: AppCompatTextView
  private lateinit var tvOneTimeService: AppCompatTextView
  private lateinit var tvRecurring: AppCompatTextView
  private lateinit var tvCancel: AppCompatTextView

  init {
    this.context = context
    this.activity = activity
    dialog = Dialog(this.context, R.style.DialogSlideAnim)
    dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    dialog!!.setCancelable(true)
    dialog!!.setContentView(R.layout.dialog_send_service_type)
    dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // Bottom gravity with full width and content height shows the sheet along the lower edge of
    // the screen.
    dialog!!.window!!.setGravity(Gravity.BOTTOM)
    dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

    tvTitle = dialog!!.findViewById(R.id.tv_title)
    tvOneTimeService = dialog!!.findViewById(R.id.tv_one_time_service)
    tvRecurring = dialog!!.findViewById(R.id.tv_recurring)
    tvCancel = dialog!!.findViewById(R.id.tv_cancel)

    tvTitle.setText(GarsanixUtils.getString(this.activity, this.context.getString(R.string.select_a_type_of_service)))
    tvOneTimeService.setText(GarsanixUtils.getString(this.activity, this.context.getString(R.string.one_time_service)))
    tvRecurring.setText(GarsanixUtils.getString(this.activity, this.context.getString(R.string.recurring_service)))
    tvCancel.setText(GarsanixUtils.getString(this.activity, this.context.getString(R.string.lbl_cancel)))

    tvOneTimeService.setOnClickListener {
      dialog!!.dismiss()
      onItemClick!!.onItemClick(this.context.getString(R.string.one_time_service))
    }

    tvRecurring.setOnClickListener {
      dialog!!.dismiss()
      onItemClick!!.onItemClick(this.context.getString(R.string.recurring_service))
    }

    // Cancel closes without calling the listener, as do the back key and outside touches that
    // setCancelable(true) allows.
    tvCancel.setOnClickListener { dialog!!.dismiss() }

  }

  /**
   * Replaces any earlier listener, so only the latest one receives selections.
   */
  fun setOnItemClick(onItemClick: OnItemClick) {
    this.onItemClick = onItemClick
  }

  fun showDialog() {
    dialog!!.show()
  }

  interface OnItemClick {
    fun onItemClick(serviceType: String)
  }
}
