/*
 * Takes a card number, expiry date and CVV, checks them on the device, and turns the card into a
 * Stripe token. The token goes to the backend, and the returned Stripe customer id is saved into
 * the logged-in user. After that the flow either finishes the activity for recurring requests or
 * confirms the payment. A successful confirmation leads through a dialog to AfterPaymentFragment.
 * The request, amount, tip and category values are read from the fragment arguments in
 * onViewCreated and kept in fields until the confirm and navigation calls use them, so
 * onViewCreated must run before the save button can work.
 */
package com.garsanix.user.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.base.AsteriskPasswordTransformationMethod
import com.garsanix.user.models.AddCardModel
import com.garsanix.user.models.CommonModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.FourDigitCardFormatWatcher
import com.garsanix.user.utils.GarsanixUtils
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.HashMap

/**
 * Every network step shows the shared progress dialog and dismisses it on each outcome, and UI
 * work after an async result is skipped once the fragment is no longer added.
 */
class AddCardAndPayFragment : Fragment() {
    /**
     * Loaded in onViewCreated, given the new stripe_cust_id after the card is saved, and then
     * persisted again with loginUser.
     */
    private lateinit var userData: SignUpModelData
    /**
     * The private "pref_user" preferences, handed to loginUser when the updated user is stored.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Taken from the logged-in user, not from the arguments, and sent as the first parameter of
     * confirmPayment.
     */
    private var promocodeId = 0
    private var categoryId = 0
    private var requestId = 0
    private var providerId = 0
    /**
     * Sent to confirmPayment together with totalAmount; both default to 0f when the argument key
     * is absent.
     */
    private var tip = 0f
    private var totalAmount = 0f
    private var serviceStartTime = 0L
    private var totalTimeInMiliSeconds = 0L
    private var currentServerTimestamp = 0L
    private var categoryName = ""
    /**
     * Only the exact value "recurring" skips confirmPayment after the card is saved.
     */
    private var recurringType = ""
    private var paymentDescription = ""

    /**
     * Inflated without attaching, because the fragment manager adds the view to its container.
     */
    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {
        return inflater.inflate(
            R.layout.fragment_payment_method,
            container, false
        )
    }

    /**
     * Reads the arguments, prepares the three input fields and wires the save button, which starts
     * the validate, tokenize, save and confirm chain.
     */
    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById(R.id.toolbar_title) as AppCompatTextView).setText(
            GarsanixUtils.getString(
                activity!!,
                getString(R.string.payment_method)
            )
        )
        // Opened here so it is ready for the loginUser call that follows a successful card save.
        sharedPreferences =
            activity!!.getSharedPreferences(
                "pref_user",
                Context.MODE_PRIVATE
            )
        userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())
        promocodeId = userData.promocode_id
        // Each arguments!! throws if the fragment was created without a bundle; getInt, getFloat
        // and getLong fall back to 0 for missing keys.
        categoryId = arguments!!.getInt("cat_id")
        requestId = arguments!!.getInt("request_id")
        providerId = arguments!!.getInt("provider_id")
        // The !! on the string arguments throws when any of these keys is missing, so callers must
        // supply cat_name, recurring_type and send_payment_description.
        categoryName = arguments!!.getString("cat_name")!!
        totalAmount = arguments!!.getFloat("total_amount")
        tip = arguments!!.getFloat("tip")
        serviceStartTime = arguments!!.getLong("serviceStartTime")
        totalTimeInMiliSeconds = arguments!!.getLong("totalTimeInMls")
        currentServerTimestamp = arguments!!.getLong("currentServerTS")
        recurringType = arguments!!.getString("recurring_type")!!
        paymentDescription = arguments!!.getString("send_payment_description")!!
        val et_cvv = requireView().findViewById(R.id.et_cvv) as AppCompatEditText
        et_cvv.setTransformationMethod(AsteriskPasswordTransformationMethod())
        val cardNumberWatcher = FourDigitCardFormatWatcher()
        val et_card_number = requireView().findViewById(R.id.et_card_number) as AppCompatEditText
        et_card_number.addTextChangedListener(cardNumberWatcher)
        // Blocks the selection menu and long press on the card number field, so it cannot be
        // copied from or pasted into.
        disableCopyPaste(et_card_number)

        (requireView().findViewById(R.id.et_expire_date) as AppCompatEditText).addTextChangedListener(object : TextWatcher {
            // Recomputes the error on each change. before == 0 means characters were only added,
            // so deleting back to two characters never re-inserts the slash.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var checkDate = false
                if (s.toString().length == 2 && before == 0) {
                    // A two-character entry that is no number, such as "1/", and months outside
                    // 1..12 get no slash and are flagged invalid.
                    if (s.toString().toIntOrNull() in 1..12) {
                        // For "07", setText("07/") fires this listener again with a
                        // three-character text, which sets an error; this outer call then
                        // continues and clears it, so no error remains.
                        checkDate = true
                        val withSlash = s.toString() + "/"
                        (requireView().findViewById(R.id.et_expire_date) as AppCompatEditText).setText(withSlash)
                        (requireView().findViewById(R.id.et_expire_date) as AppCompatEditText).setSelection(withSlash.length)
                    }
                } else if (s.toString().length == 5 && before == 0) {

                    // substring(3) is the two-digit year after "MM/", e.g.
                    // "07/27" gives "27".
                    val yearFromUser = s.toString().substring(3)

                    //getting year in short form 2019 to 19
                    val calendar = Calendar.getInstance()
                    // Keeping the last two digits makes the year comparable with the two digits
                    // typed after the slash.
                    var currentYear = calendar.get(Calendar.YEAR)
                    currentYear %= 100

                    // A non-numeric year becomes 0 and fails the check. Only the year is compared,
                    // never the month.
                    if ((yearFromUser.toIntOrNull() ?: 0) >= currentYear)
                        checkDate = true
                } else if (s.toString().length == 5) {
                    // A five-character text reached by replacing characters (before > 0) is
                    // accepted without the year check.
                    checkDate = true
                }
                // Any other length, including an empty field after deletion, shows the MM/YY
                // error.
                if (!checkDate) {
                    (requireView().findViewById(R.id.et_expire_date) as AppCompatEditText).setError(getString(R.string.enter_valid_date_mm_yy))
                } else (requireView().findViewById(R.id.et_expire_date) as AppCompatEditText).setError(null)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {

            }
        })
        (requireView().findViewById(R.id.bt_save_payment) as AppCompatButton).setText(
            GarsanixUtils.getString(
                activity!!,
                getString(R.string.add_card_and_pay_now)
            )
        )
        (requireView().findViewById<AppCompatButton>(R.id.bt_save_payment).setOnClickListener {
            // validation shows its own snackbar on failure, so nothing more is done here when it
            // returns false.
            if (validation()) {
                // Splits "MM/YY" into month and year; validation only guarantees length of at
                // least five, so a date without its slash is refused here.
                val date:Array<String> =  (requireView().findViewById(R.id.et_expire_date)as AppCompatEditText).getText().toString().trim().split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // For example "0727/" splits to ["0727"] after dropLastWhile removes the trailing
                // empty piece, so it is stopped here.
                if (date.size < 2) {
                    GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,getString(R.string.enter_valid_date_mm_yy)), activity!!)
                    return@setOnClickListener
                }
                // The keyboard is hidden before the tokenizing request and its progress dialog
                // start.
                GarsanixUtils.hideKeyboard(activity!!,requireView().findViewById<AppCompatButton>(R.id.bt_save_payment))
                //go with card details creation
                validateCardAndGenerateToken((requireView().findViewById(R.id.et_card_number)as AppCompatEditText).getText().toString().trim(),date[0].toInt(),date[1].toInt(),(requireView().findViewById(R.id.et_cvv)as AppCompatEditText).getText().toString())
            }
        })

    }

    /**
     * Checks the fields in order and shows a snackbar only for the first failure. Only emptiness
     * and the date's minimum length are tested here; the card itself is checked by Stripe's
     * Card.validateCard afterwards.
     */
    private fun validation(): Boolean {
        var status = false
        if (
            (requireView().findViewById(R.id.et_card_number)as AppCompatEditText).getText().toString().length == 0) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,getString(R.string.enter_valid_card_number)), activity!!)
        } else if (
            (requireView().findViewById(R.id.et_expire_date)as AppCompatEditText).getText().toString().length == 0) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,getString(R.string.enter_valid_date_mm_yy)), activity!!)
        } else if (
            (requireView().findViewById(R.id.et_expire_date)as AppCompatEditText).getText().toString().length < 5) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,getString(R.string.enter_valid_date_mm_yy)), activity!!)
        } else if (
            (requireView().findViewById(R.id.et_cvv)as AppCompatEditText).getText().toString().length == 0) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,getString(R.string.enter_cvv)), activity!!)
        } else
            status = true

        return status
    }

    private fun validateCardAndGenerateToken(cardNumber:String, cardExpMonth:Int, cardExpYear:Int, cardCvc:String) {
        val card = Card(cardNumber,cardExpMonth,cardExpYear, cardCvc)
        // validateCard is the Stripe model's own combined check of number, expiry and CVC; a
        // failure stops the flow before any network call.
        if (!card.validateCard()) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,getString(R.string.invalid_card_details)), activity!!)

        } else {
            generateToken(card)
        }
    }

    private fun generateToken( card:Card) {
        // The publishable key comes from a string resource; the progress dialog shown next is
        // dismissed in both callbacks.
        val stripe = Stripe(activity!!,getString(R.string.stripe_publish_key))
        GarsanixUtils.showProgressDialog(activity!!, true)
        stripe.createToken(card,object:TokenCallback {

            override fun onSuccess(token: Token) {
                GarsanixUtils.dismissProgressDialog()
                if (token != null) {
                    // Only the token id is sent to the backend as cc_token; the raw card details
                    // are not.
                    callAddccDetail(token.id.toString())
                }
            }
            override fun onError(error: Exception) {
                GarsanixUtils.dismissProgressDialog()
                // The exception text itself is shown to the user.
                GarsanixUtils.showSnackBar(error.toString(), activity!!)
            }
        })
    }

    /**
     * onCreateActionMode returning false stops the text action mode from starting, so no cut, copy
     * or paste menu appears. Turning off long click and selection removes the other ways to reach
     * it.
     */
    private fun disableCopyPaste(textView: TextView) {
        // Disable copy paste
        textView.customSelectionActionModeCallback = object : android.view.ActionMode.Callback {
            override fun onCreateActionMode(mode: android.view.ActionMode?, menu: Menu?): Boolean {
                return false
            }


            override fun onPrepareActionMode(mode: android.view.ActionMode?, menu: Menu?): Boolean {
                return false
            }


            override fun onActionItemClicked(mode: android.view.ActionMode?, item: MenuItem?): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: android.view.ActionMode?) {}
        }
        textView.isLongClickable = false
        textView.setTextIsSelectable(false)
    }

    /**
     * Checks connectivity first, then runs the save request on the io scheduler and handles the
     * result on the main thread. With no connection only a snackbar is shown.
     */
    private fun callAddccDetail(token: String){
        if(Connectivity.isConnected(activity!!)){
            GarsanixUtils.showProgressDialog(activity!!,true)
            addCcDetail(token).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe({ response ->
                if (null != response) {
                    when(response.status){
                        200->{
                            // The customer id from the response is written into userData and
                            // persisted at once, so it is kept even if the fragment is gone by the
                            // time the result arrives.
                            userData.stripe_cust_id = response.data.stripe_cust_id
                            GarsanixApplication.loginUser(userData, sharedPreferences, true)
                            // Dismissed before the isAdded check so the dialog never stays open
                            // after the fragment is detached.
                            GarsanixUtils.dismissProgressDialog()
                            // The card stays saved, but a user who has left the screen pays
                            // nothing from here.
                            if (!isAdded) return@subscribe
                            (requireView().findViewById(R.id.et_card_number)as AppCompatEditText).setText(getString(R.string.card_x,(requireView().findViewById(R.id.et_card_number) as AppCompatEditText).getText().toString().replace("-","").substring((requireView().findViewById(R.id.et_card_number) as AppCompatEditText).getText().toString().replace("-","").length-4,(requireView().findViewById(R.id.et_card_number) as AppCompatEditText).getText().toString().replace("-","").length)))
                            (requireView().findViewById(R.id.et_card_number)as AppCompatEditText).setEnabled(false)
                            (requireView().findViewById(R.id.et_expire_date)as AppCompatEditText).setEnabled(false)
                            (requireView().findViewById(R.id.et_cvv)as AppCompatEditText).setEnabled(false)
                            (requireView().findViewById(R.id.bt_save_payment)as AppCompatButton).setVisibility(View.GONE)
                            // Recurring requests end here by finishing the hosting activity; for
                            // any other type the payment for this request is confirmed with the
                            // saved card.
                            if(recurringType == "recurring"){
                                (activity as HomeActivity).finish()
                            }else
                                callConfirmPayment()
                        }
                        else->{
                            // Any status other than 200 leaves the form editable and shows the
                            // server's message.
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(response.message, activity)
                        }
                    }
                }                            }, { throwable ->
                GarsanixUtils.dismissProgressDialog()
                // The dialog is dismissed first so it is closed even when the fragment is
                // detached.
                if (!isAdded) return@subscribe
                Log.e("API error", throwable.toString())
                GarsanixUtils.showSnackBar( GarsanixUtils.getString(activity!!,getString(R.string.something_went_wrong)), activity)
            })

        }else{
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,getString(R.string.err_network_response)), activity)
        }

    }

    /**
     * Builds a one-entry form map with the token. The returned Observable does nothing until
     * subscribed in callAddccDetail.
     */
    private fun addCcDetail(ccToken:String) : Observable<AddCardModel> {
        val params: HashMap<String, String> = hashMapOf()
        params["cc_token"] = ccToken
        return APIServices().getApiInterface().addccdetail(params)
    }

    /**
     * Uses the same connectivity, scheduler and dialog handling as callAddccDetail; only a 200
     * status leads on to the success dialog.
     */
    private fun callConfirmPayment(){
        if(Connectivity.isConnected(activity!!)){
            GarsanixUtils.showProgressDialog(activity!!,true)
            confirmPayment().subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe({ response ->
                if (null != response) {
                    when(response.status){
                        200->{
                            GarsanixUtils.dismissProgressDialog()
                            if (!isAdded) return@subscribe
                            alertSuccess(response.message)
                        }
                        else->{
                            GarsanixUtils.dismissProgressDialog()
                            GarsanixUtils.showSnackBar(response.message, activity)
                        }
                    }
                }                            }, { throwable ->
                GarsanixUtils.dismissProgressDialog()
                if (!isAdded) return@subscribe
                Log.e("API error", throwable.toString())
                GarsanixUtils.showSnackBar( GarsanixUtils.getString(activity!!,getString(R.string.something_went_wrong)), activity)
            })
        }else{
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Combines the user's promocode id with the amount, tip and request id read from the
     * arguments.
     */
    private fun confirmPayment(): Observable<CommonModel> {
        return APIServices().getApiInterface().confirmPayment(promocodeId,totalAmount,tip,requestId)
    }
    /**
     * The dialog cannot be cancelled, so its OK button is the only way out, and that button opens
     * the after-payment screen.
     */
    private fun alertSuccess(message: String?) {
        val builder = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle)
        val dialog: AlertDialog = builder.create()
        dialog.setTitle(getString(R.string.garsanix))
        dialog.setMessage(message)
        dialog.setCancelable(false)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, GarsanixUtils.getString(activity!!,getString(R.string.ok)),
                DialogInterface.OnClickListener { dialog, id ->
                    openAfterPayment()
                })
        dialog.show()
    }

    /**
     * Forwards category, provider and request data. request_id arrives as an Int but is passed on
     * as a String.
     */
    private fun openAfterPayment() {
        val b = Bundle()
        b.putInt("cat_id",categoryId)
        b.putInt("provider_id",providerId)
        b.putString("cat_name",categoryName)
        b.putString("request_id",requestId.toString())

        val fragment = AfterPaymentFragment()
        fragment.arguments = b
        if (this.activity!=null){
            val fm = activity?.supportFragmentManager

            if (fm!=null)
                // popBackStack is queued, so it runs before the add transaction committed below
                // and removes the top back-stack entry first.
                fm.popBackStack()
        }

        // With no activity attached the safe calls leave the transaction null and nothing is
        // shown.
        val ts = activity?.supportFragmentManager?.beginTransaction()

        ts?.add(R.id.frameContainer, fragment)?.addToBackStack(null)?.commit()
    }
}
