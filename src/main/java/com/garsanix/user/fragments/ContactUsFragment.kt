/*
 * Shows a contact form with subject and message fields, checks both are filled, then sends them to
 * the server through an RxJava Observable and reports the outcome. The fragment is registered on
 * GlobalBus from onCreateView until onDestroyView; while registered, a refresh_language message
 * re-applies every label. A 200 status opens a dialog whose OK button clears the form, posts
 * refresh_thread_list on the bus and navigates back. Any other status shows the server's message,
 * and request errors show a generic message, both in a snackbar.
 */
package com.garsanix.user.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.garsanix.user.R
import com.garsanix.user.models.CommonModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import org.greenrobot.eventbus.Subscribe

class ContactUsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registering here pairs with the unregister in onDestroyView, so each created view gets
        // exactly one subscription.
        GlobalBus.getBus().register(this)

        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews calls requireView(), which throws until onCreateView has returned a view, so
        // it can only run from here onward.
        initViews()

        // These four calls let the message wrap across many lines while TYPE_CLASS_TEXT, with no
        // multi-line flag, makes the keyboard show a Done action instead of a newline key.
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).setHorizontallyScrolling(false)
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).maxLines = Integer.MAX_VALUE
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).imeOptions = EditorInfo.IME_ACTION_DONE
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).setRawInputType(InputType.TYPE_CLASS_TEXT)


        requireView().findViewById<AppCompatButton>(R.id.btn_submit).setOnClickListener {
            // The keyboard is hidden on every tap, even when validation then fails.
            GarsanixUtils.hideKeyboard(activity!!, requireView().findViewById(R.id.btn_submit))
            if (checkValidation()) {
                doContactUs()
            }

        }

    }

    /**
     * Fields are trimmed, so whitespace alone counts as empty, and only the first gap is reported.
     * For example, subject "  " with an empty message shows only the subject snackbar.
     */
    private fun checkValidation(): Boolean {

        if (requireView().findViewById<AppCompatEditText>(R.id.et_subject).text.toString().trim().isEmpty()) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.val_enter_subject)),
                activity
            )
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_msg).text.toString().trim().isEmpty()) {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.val_enter_message)),
                activity
            )
        } else {
            return true
        }
        return false
    }

    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            GarsanixUtils.getString(activity!!, getString(R.string.contact_us))
        requireView().findViewById<AppCompatTextView>(R.id.txt_subject).text =
            GarsanixUtils.getString(activity!!, getString(R.string.subject))
        requireView().findViewById<AppCompatEditText>(R.id.et_subject).hint =
            GarsanixUtils.getString(activity!!, getString(R.string.enter_subject))
        requireView().findViewById<AppCompatTextView>(R.id.txt_msg).text =
            GarsanixUtils.getString(activity!!, getString(R.string.message))
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).hint =
            GarsanixUtils.getString(activity!!, getString(R.string.type_your_message_hint))
        requireView().findViewById<AppCompatButton>(R.id.btn_submit).text =
            GarsanixUtils.getString(activity!!, getString(R.string.submit))
    }

    /**
     * With no connection, no progress dialog opens and no request is made.
     */
    private fun doContactUs() {
        if (Connectivity.isConnected(activity)) {
            GarsanixUtils.showProgressDialog(activity!!, true)
            // The request runs on the IO scheduler and results are delivered on the main thread,
            // so the callbacks can touch views and dialogs.
            contactUs().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel: CommonModel? ->
                    if (!isAdded) return@subscribe
                    if (commonModel != null) {
                        // Only status 200 counts as success. Any other status shows the server's
                        // own message.
                        if (commonModel.status == 200) {
                            GarsanixUtils.dismissProgressDialog()
                            alertSuccess(commonModel.message)
                        } else {
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }) { throwable: Throwable ->
                    GarsanixUtils.dismissProgressDialog()
                    // Here the progress dialog is dismissed before the isAdded check, so it closes
                    // even when the fragment has left its activity.
                    if (!isAdded) return@subscribe
                    Log.e("API error", throwable.toString())
                    GarsanixUtils.showSnackBar(
                        GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)),
                        activity
                    )
                }
        } else {
            GarsanixUtils.showSnackBar(
                GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)),
                activity
            )
        }
    }

    private fun contactUs(): Observable<CommonModel> {
        val apiServices = APIServices()
        // Values are sent untrimmed: a subject of " Hi " passes validation and goes out as " Hi ".
        val params = HashMap<String, String>()
        params["subject"] = requireView().findViewById<AppCompatEditText>(R.id.et_subject).text.toString()
        params["message"] = requireView().findViewById<AppCompatEditText>(R.id.et_msg).text.toString()
        return apiServices.apiInterface.createNewThreadForContactUs(params)
    }

    private fun alertSuccess(message: String?) {
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()

        alertDialog.setTitle(getString(R.string.garsanix))
        alertDialog.setMessage(message)
        // Because the dialog cannot be cancelled, the OK button is the only way to dismiss it and
        // run the clear-and-return steps.
        alertDialog.setCancelable(false)

        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            GarsanixUtils.getString(activity!!, getString(R.string.ok))
        ) { _: DialogInterface?, _: Int ->

            requireView().findViewById<AppCompatEditText>(R.id.et_subject).text!!.clear()
            requireView().findViewById<AppCompatEditText>(R.id.et_msg).text!!.clear()
            val msg = Events.FragmentActivityMessage(
                getString(R.string.refresh_thread_list)
            )
            // This fragment is still registered and receives its own message, but the handler
            // below ignores everything except refresh_language.
            GlobalBus.getBus().post(msg)
            if (activity != null) {
                activity?.onBackPressed()
            }
        }
        alertDialog.show()
    }

    /**
     * GlobalBus calls this for each FragmentActivityMessage posted while the fragment is
     * registered. With the default thread mode it runs on the poster's thread.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        val value = activityFragmentMessage.message
        // A language change re-runs initViews so every label, hint and the button text are fetched
        // again through GarsanixUtils.getString in the new language.
        if (value == getString(R.string.refresh_language)) {
            initViews()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering when the view goes away stops later language messages from reaching
        // initViews, where requireView() would throw.
        GlobalBus.getBus().unregister(this)
    }

}
