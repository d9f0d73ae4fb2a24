/*
 * Shows a modal form that collects an email, a country code and a mobile number, then hands the
 * three values to a listener supplied by the caller. The constructor inflates the layout, binds
 * every view, sets the localized labels and attaches the click handlers. A caller registers an
 * OnItemClick and then calls showDialog. When countryClick fires, the caller puts the chosen code
 * back through setTextForCountry. Submit closes the form and reports the values only after
 * isValidate accepts every field.
 */
package com.garsanix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.garsanix.user.R
import com.garsanix.user.utils.GarsanixUtils

/**
 * activity is the source of all label and error text, and context backs the Dialog and the
 * preferences lookup.
 */
class SocialLoginDialog(
    var activity: Activity,
    internal var context: Context,
    var email: String,
) {
    /**
     * This is assigned once in init and is never cleared here, so the non-null assertions below
     * hold for the life of the object.
     */
    private var dialog: Dialog? = null
    /**
     * This stays null until setOnItemClick is called, and until then the country and submit taps
     * do nothing.
     */
    private var onItemClick: OnItemClick? = null

    private lateinit var tvTitle: AppCompatTextView
    private lateinit var tvEmail: AppCompatTextView
    private lateinit var etEmail: AppCompatEditText
    private lateinit var txtCode: AppCompatTextView
    private lateinit var countryCode: AppCompatEditText
    private lateinit var txtMobile: AppCompatTextView
    private lateinit var mobileNo: AppCompatEditText
    private lateinit var txtSubmit: AppCompatTextView
    private lateinit var ivCancel: AppCompatImageView

    private lateinit var sharedPreferences: SharedPreferences

    init {

        dialog = Dialog(context, R.style.DialogSlideAnim)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // This keeps the soft keyboard closed when the dialog first appears.
        dialog!!.window!!
            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_signup_popup)
        // The window background is transparent, so only the layout's own drawing shows. The window
        // fills the screen width, and its height wraps the content.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setGravity(Gravity.CENTER)
        dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        sharedPreferences = context.getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        tvTitle = dialog!!.findViewById(R.id.txt_title)
        tvEmail = dialog!!.findViewById(R.id.txt_email)
        etEmail = dialog!!.findViewById(R.id.et_email_id)
        txtCode = dialog!!.findViewById(R.id.txt_code)
        countryCode = dialog!!.findViewById(R.id.et_country_code)
        txtMobile = dialog!!.findViewById(R.id.txt_mobile)
        mobileNo = dialog!!.findViewById(R.id.et_mobile_no)

        // The country code is chosen through countryClick(), not typed in
        countryCode.setFocusable(false);
        countryCode.setFocusableInTouchMode(false);
        countryCode.setInputType(0);

        txtSubmit = dialog!!.findViewById(R.id.txt_social_signup)
        ivCancel = dialog!!.findViewById(R.id.iv_cancel)
        // Each label and hint is taken from a resource string and passed through
        // GarsanixUtils.getString with the activity.
        tvTitle.text = GarsanixUtils.getString(activity, activity.getString(R.string.garsanix))

        tvEmail.text = GarsanixUtils.getString(activity, activity.getString(R.string.email))
        etEmail.hint = GarsanixUtils.getString(activity, activity.getString(R.string.email))
        txtCode.text = GarsanixUtils.getString(activity, activity.getString(R.string.code))
        countryCode.hint = GarsanixUtils.getString(activity, activity.getString(R.string.code))
        txtMobile.text = GarsanixUtils.getString(activity, activity.getString(R.string.Mobile))
        mobileNo.hint = GarsanixUtils.getString(activity, activity.getString(R.string.Mobile_no))
        txtSubmit.text = GarsanixUtils.getString(activity, activity.getString(R.string.submit))

        countryCode.setOnClickListener(
            View.OnClickListener {
                if (onItemClick != null) {
                    onItemClick?.countryClick()
                }
            }
        )

        // With an empty email the field stays editable and blank. Otherwise the field is filled
        // and disabled, so the passed email is what gets submitted.
        if (email.isEmpty()) {
            etEmail.text
        } else {
            etEmail.isEnabled = false
            etEmail.setText(email)
        }
        ivCancel.setOnClickListener(View.OnClickListener {
            if (dialog != null) {
                dialog?.dismiss()
            }
        })
        // The dialog is dismissed before the callback runs. The views can still be read
        // afterwards, because the dialog is only hidden, not destroyed.
        txtSubmit.setOnClickListener(View.OnClickListener {
            if (isValidate()) {
                if (dialog != null) {
                    dialog?.dismiss()
                }
                if (onItemClick != null) {
                    onItemClick?.buttonClick(
                        etEmail.text.toString(),
                        countryCode.text.toString(),
                        mobileNo.text.toString()
                    )
                }
            }
        })

    }

    /**
     * The same Dialog instance is reused, so this can be called again after a cancel or a submit.
     */
    fun showDialog() {
        dialog!!.show()
    }

    private fun isValidate(): Boolean {
        if (TextUtils.isEmpty(etEmail.text.toString().trim())) {
            etEmail.error = GarsanixUtils.getString(
                activity,
                context.getString(R.string.val_enter_email)
            )
            etEmail.requestFocus()
            return false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.text.toString().trim { it <= ' ' }).matches()) {
            etEmail.error = GarsanixUtils.getString(
                activity,
                context.getString(R.string.val_invalid_email)
            )
            etEmail.requestFocus()
            return false
        } else if (countryCode.text.toString().trim().isEmpty()) {
            countryCode.error = GarsanixUtils.getString(
                activity,
                context.getString(R.string.val_enter_country_code)
            )
            countryCode.requestFocus()
            return false
        } else if (TextUtils.isEmpty(mobileNo.text.toString().trim())) {
            mobileNo.error = GarsanixUtils.getString(
                activity,
                context.getString(R.string.val_enter_mob_no)
            )
            return false
        } else if (mobileNo.text.toString().trim().length < 10) {
            mobileNo.error = GarsanixUtils.getString(
                activity,
                context.getString(R.string.val_mob_no_length)
            )
            return false
        } else {
            return true
        }

    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    /**
     * buttonClick receives the raw field text, untrimmed, even though the validation trimmed it.
     */
    interface OnItemClick {
        fun buttonClick(email: String, countryCode: String, phoneNo: String)
        fun countryClick()
    }

    fun setTextForCountry(s: String) {
        countryCode.setText(s)
        // This clears any "enter country code" error left over from an earlier failed submit.
        countryCode.error = null
    }

}
