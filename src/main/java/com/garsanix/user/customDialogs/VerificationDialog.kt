/*
 * Builds a bottom-anchored dialog that asks for the current password, checks it with a server
 * call, and on success opens a given fragment over the host screen. The constructor builds the
 * window, sets the texts, masks the input and wires the submit button. On submit, local validation
 * runs first. The request then runs on the io scheduler and its result is handled on the main
 * thread, where a 200 status dismisses the dialog and adds the fragment with a task argument
 * chosen by the calling fragment's type. Callers construct the dialog and then call showDialog.
 */
package com.garsanix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.garsanix.user.R
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.base.AsteriskPasswordTransformationMethod
import com.garsanix.user.fragments.ProfileDetailsFragment
import com.garsanix.user.models.CommonModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.retrofit.ApiServiceInterface
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.GarsanixUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * The context is cast to HomeActivity on submit, so it must be a HomeActivity or the click throws
 * ClassCastException; fragment is what gets shown after verification, and fromFragment only
 * decides its task argument.
 */
class VerificationDialog(var activity: Activity, internal var context: Context,
                         internal var fragment: Fragment,
                         internal var fromFragment: Fragment) {

    /**
     * Assigned once in init and never cleared, which is why the later non-null assertions hold.
     */
    private var dialog: Dialog? = null
    private lateinit var txtVerifiTitle: AppCompatTextView
    private lateinit var txtEnterCurrPass: AppCompatTextView
    private lateinit var etPassword: AppCompatEditText
    private lateinit var tvVerification: AppCompatTextView

    init {
        dialog = Dialog(context, R.style.DialogSlideAnim)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the soft keyboard closed when the dialog first appears.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_verification)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        // Full width and only as tall as its content; with the transparent background, the
        // layout's own shape is what shows at the bottom.
        dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        txtVerifiTitle = dialog!!.findViewById(R.id.txt_veri_title)
        txtEnterCurrPass = dialog!!.findViewById(R.id.txt_enter_current_pass)
        etPassword = dialog!!.findViewById(R.id.et_current_pass)
        tvVerification = dialog!!.findViewById(R.id.txt_verification)


        txtVerifiTitle.text = GarsanixUtils.getString(activity, activity.getString(R.string.verification))
        txtEnterCurrPass.text = GarsanixUtils.getString(activity, activity.getString(R.string.enter_current_pass))
        etPassword.setHint(GarsanixUtils.getString(activity, activity.getString(R.string.enter_current_pass)))
        tvVerification.text = GarsanixUtils.getString(activity, activity.getString(R.string.submit))

        // Shows each typed character as an asterisk instead of plain text.
        etPassword.setTransformationMethod(AsteriskPasswordTransformationMethod())


        tvVerification.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isValidate()) {
                    // The network call only starts when the field is non-empty.
                    doVerifyCurrentPW(context as HomeActivity)

                }
            }
        })
    }

    private fun doVerifyCurrentPW(activity: HomeActivity) {
        // When offline, the dialog is closed rather than left open for a retry.
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity, true)
            verifiyPW().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { model ->
                        if (model != null) {
                            // Only status 200 counts as verified; any other status puts the server
                            // message on the password field and leaves the dialog open.
                            if (model.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                dialog?.dismiss()
                                val bundle = Bundle()
                                // For example, coming from ProfileDetailsFragment gives task_for
                                // "update_card_details"; any other caller gets an empty string.
                                if (fromFragment is ProfileDetailsFragment) {
                                    bundle.putString("task_for", "update_card_details")
                                } else {
                                    bundle.putString("task_for", "")
                                }
                                // This replaces any arguments the fragment already had.
                                fragment.setArguments(bundle)
                                val ft: FragmentTransaction = activity.getSupportFragmentManager().beginTransaction()
                                // `add` keeps the underlying screen in place, and `addToBackStack`
                                // lets back return to it.
                                // The answer may come while the app is in the background, after
                                // the activity saved its state.
                                ft.addToBackStack(null).add(R.id.frameContainer, fragment)?.commitAllowingStateLoss()
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                etPassword.error = model.message
                            }
                        }
                    }, Consumer { e: Throwable? ->
                GarsanixUtils.dismissProgressDialog()
                // On a request failure the dialog stays open, so the user can submit again.
                Log.e("error", e.toString())
                GarsanixUtils.showSnackBar(context.getString(R.string.something_went_wrong), activity)
            })
        } else {
            // Hides the keyboard before the dialog closes.
            GarsanixUtils.hideKeyboard(context, tvVerification)
            dialog?.dismiss()
            GarsanixUtils.showSnackBar(context.getString(R.string.err_network_response), activity);
        }
    }

    private fun verifiyPW(): Observable<CommonModel> {
        val apiInterface: ApiServiceInterface = APIServices().getApiInterface()
        // The text is trimmed before it is sent, so leading and trailing spaces are not part of
        // the checked password.
        return apiInterface.verifyCurrentPW(etPassword.text.toString().trim())
    }

    /**
     * Returns false for an empty field, putting an error on it and focusing it so the user can
     * type at once.
     */
    private fun isValidate(): Boolean {
        var flag = true
        if (TextUtils.isEmpty(etPassword.text.toString())) {
            etPassword.error = GarsanixUtils.getString(activity, context.getString(R.string.enter_current_password))
            etPassword.requestFocus()
            flag = false
        }
        return flag

    }


    /**
     * The views and listener are already set up by init, so this only makes the window visible.
     */
    fun showDialog() {
        dialog!!.show()
    }
}
