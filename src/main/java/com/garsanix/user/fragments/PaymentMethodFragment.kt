/*
 * Collects card number, expiry and CVV, turns them into a Stripe token and sends that token to the
 * backend to become the logged-in user's saved card. If the stored user already has a Stripe
 * customer id, the screen instead asks the backend for the saved card and shows it locked, with
 * only a reset button. A save goes through validation, then saveCard, generateToken and
 * callAddccDetail, which stores the returned customer id, locks the fields and posts
 * refresh_card_details on the shared bus. The fragment is registered on that bus from onCreateView
 * to onDestroyView, so refresh_language messages relabel the views.
 */
package com.garsanix.user.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.base.AsteriskPasswordTransformationMethod
import com.garsanix.user.models.AddCardModel
import com.garsanix.user.models.CardDetailModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.FourDigitCardFormatWatcher
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_payment_method.*

import org.greenrobot.eventbus.Subscribe

class PaymentMethodFragment : Fragment() {

    /**
     * The logged-in user, read in onViewCreated; its stripe_cust_id picks the starting state and
     * is overwritten after a successful save.
     */
    private lateinit var userData: SignUpModelData
    /**
     * The pref_user preferences, passed to GarsanixApplication.loginUser when the updated user is
     * saved.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * The task_for argument, or empty if it is absent; when non-empty, a successful save shows a
     * dialog that leaves the screen instead of a snack bar.
     */
    private var taskFor: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Registration happens here and unregistration in onDestroyView, so bus events reach the
        // fragment only while its view exists.
        GlobalBus.bus.register(this)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_payment_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Labels come from GarsanixUtils.getString for the current language. They are applied here
        // and again on a refresh_language message.
        initViews()

        sharedPreferences = activity!!.getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        // The arguments bundle must be set; only the task_for key is read.
        taskFor = this@PaymentMethodFragment.arguments!!.getString("task_for", "")

        // The CVV field is shown masked with asterisks.
        et_cvv.transformationMethod = AsteriskPasswordTransformationMethod()
        et_card_number.addTextChangedListener(FourDigitCardFormatWatcher())
        et_card_number.disableCopyPaste()

        // Validates MM/YY as it is typed and adds the slash itself; the error only shows while the
        // field has text.
        et_expire_date.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var result = false
                val text = s.toString()
                // before == 0 means characters were only added, so deleting back to two characters
                // does not add the slash again. Typing "07" gives 7, which is in 1..12, so the
                // text becomes "07/"; "13" gets no slash and is flagged.
                if (text.length == 2 && before == 0) {
                    if (text.toIntOrNull() in 1..12) {
                        result = true
                        val newString = text + "/"
                        // setText calls this watcher again with the new text; that nested call
                        // finds no valid case and sets the error, which the outer call then clears
                        // because result is already true.
                        et_expire_date.setText(newString)
                        et_expire_date.setSelection(newString.length)
                    }
                } else if (s.length == 5 && before == 0) {
                    // The two characters after the slash are compared with the current year modulo
                    // 100, so "08/31" passes while that value is 31 or lower. A year that is not a
                    // number counts as 0 and fails.
                    val year = text.substring(3)
                    val curentyear = Calendar.getInstance()[Calendar.YEAR] % 100
                    if ((year.toIntOrNull() ?: 0) >= curentyear) {
                        result = true
                    }
                } else if (s.length == 5) {
                    result = true
                }
                if (!result && et_expire_date.text.toString().isNotEmpty()) {
                    et_expire_date.error = getString(R.string.enter_valid_date_mm_yy)
                } else {
                    et_expire_date.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        bt_save_payment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (validation()) {
                    // "08/31" splits into "08" and "31"; the two-digit year is passed to saveCard
                    // as it stands.
                    val dates = et_expire_date.text.toString().trim().split("/".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray()
                    GarsanixUtils.hideKeyboard(activity!!, bt_save_payment)
                    try {
                        saveCard(et_card_number.text.toString().trim(), dates[0].toInt(),
                                dates[1].toInt(), et_cvv.text.toString())
                    } catch (ex: ArrayIndexOutOfBoundsException) {
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,
                                getString(R.string.enter_valid_date_mm_yy)), activity!!)
                    }

                }
            }
        })

        // Only unlocks and empties the fields and swaps the buttons back; the saved card on the
        // server is not changed until a new one is saved.
        bt_reset_card_detail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                et_card_number.isEnabled = true
                et_expire_date.isEnabled = true
                et_cvv.isEnabled = true
                et_card_number.setText("")
                et_expire_date.setText("")
                et_cvv.setText("")
                bt_save_payment.visibility = View.VISIBLE
                bt_reset_card_detail.visibility = View.GONE
            }
        })

        // A user who already has a Stripe customer id starts by fetching the saved card; otherwise
        // the form starts empty with the save button shown.
        if (userData.stripe_cust_id.isNotEmpty()) {
            callGetCcDetail()
        } else {
            bt_reset_card_detail.visibility = View.GONE
            bt_save_payment.visibility = View.VISIBLE
        }
    }

    /**
     * Called from onViewCreated and again on refresh_language, so every label passes through
     * GarsanixUtils.getString each time.
     */
    private fun initViews() {
        toolbar_title.text = GarsanixUtils.getString(activity!!, getString(R.string.payment_method))
        txt_card_no.text = GarsanixUtils.getString(activity!!, getString(R.string.card_number))
        txt_expire.text = GarsanixUtils.getString(activity!!, getString(R.string.expire_date))
        et_expire_date.hint = GarsanixUtils.getString(activity!!, getString(R.string.enter_date_mm_yy))
        txt_cvv.text = GarsanixUtils.getString(activity!!, getString(R.string.cvv))
        et_cvv.hint = GarsanixUtils.getString(activity!!, getString(R.string.enter_cvv))
        bt_save_payment.text = GarsanixUtils.getString(activity!!, getString(R.string.save_payment_mode))
        bt_reset_card_detail.text = GarsanixUtils.getString(activity!!, getString(R.string.reset_card_detail))
    }

    /**
     * Checks run in order and stop at the first failure with its own snack bar: empty card number,
     * empty date, date shorter than five characters, empty CVV. The expiry watcher's checks are
     * not repeated here.
     */
    private fun validation(): Boolean {
        if (et_card_number.text.toString().isEmpty()) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.enter_valid_card_number)),
                    activity!!)
            return false
        } else if (et_expire_date.text.toString().isEmpty()) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.enter_valid_date_mm_yy)),
                    activity!!)
            return false
        } else if (et_expire_date.text.toString().isNotEmpty() && et_expire_date.text.toString().length < 5) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.enter_valid_date_mm_yy)),
                    activity!!)
            return false
        } else if (et_cvv.text.toString().isEmpty()) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.enter_cvv)), activity!!)
            return false
        }
        return true
    }

    /**
     * Stripe's own card check runs first; a token is requested only when it passes.
     */
    private fun saveCard(_cardNumber: String, _expMonth: Int, _expYear: Int, _cvc: String) {

        val card = Card(_cardNumber, _expMonth, _expYear, _cvc)

        if (!card.validateCard()) {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.invalid_card_details)),
                    activity!!)
        } else {
            generateToken(card)
        }

    }

    /**
     * Builds a Stripe client from the publishable key resource and asks it for a token. The
     * progress dialog shown here is dismissed in both callbacks before callAddccDetail shows its
     * own.
     */
    private fun generateToken(card: Card) {

        val stripe = Stripe(activity!!, getString(R.string.stripe_publish_key))

        GarsanixUtils.showProgressDialog(activity!!, true)

        stripe.createToken(
                card,
                object : TokenCallback {

                    override fun onSuccess(token: Token) {
                        GarsanixUtils.dismissProgressDialog()
                        if (token != null) {
                            Log.d("token", "token created")
                            callAddccDetail(token.id.toString())
                        }
                    }

                    override fun onError(error: Exception) {
                        GarsanixUtils.dismissProgressDialog()
                        Log.e("onError", error.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!,
                                getString(R.string.invalid_card_details)), activity!!)
                    }
                }
        )
    }

    /**
     * Turns off text selection and the copy/paste menu on a field; it is applied to the card
     * number field.
     */
    private fun TextView.disableCopyPaste() {
        // Returning false from onCreateActionMode keeps the selection action mode, and with it the
        // copy and paste menu, from starting.
        customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
                return false
            }

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
                return false
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode?) {

            }
        }
        isLongClickable = false
        setTextIsSelectable(false)
    }

    /**
     * Sends the Stripe token to the backend on an IO thread and handles the answer on the main
     * thread. Without a connection, only a network error is shown.
     */
    private fun callAddccDetail(token: String) {
        if (Connectivity.isConnected(activity)) {

            GarsanixUtils.showProgressDialog(activity!!, true)

            addCcDetail(token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { response ->
                        if (response != null) {
                            // Only status 200 counts as success; any other status shows the
                            // message sent by the server.
                            if (response.status == 200) {
                                // The new customer id is persisted with the user, so the next time
                                // this screen opens it fetches the saved card instead of showing
                                // an empty form.
                                userData.stripe_cust_id = response.data.stripe_cust_id
                                GarsanixApplication.loginUser(userData, sharedPreferences, true)

                                GarsanixUtils.dismissProgressDialog()
                                // The saved id above and the bus message below count even when
                                // the user has left the screen; the views and messages only while
                                // it is still there.
                                if (isAdded) {
                                    // Shows only the last four digits: dashes are removed and the
                                    // final four characters go into card_x, so
                                    // "4242-4242-4242-4242" shows with "4242".
                                    et_card_number.setText(getString(R.string
                                            .card_x, et_card_number.text.toString().replace("-", "")
                                            .substring(et_card_number.text.toString().replace("-", "").length
                                                    - 4, et_card_number.text.toString().replace("-", "").length)))
                                    et_card_number.isEnabled = false
                                    et_expire_date.isEnabled = false
                                    et_cvv.isEnabled = false
                                    bt_save_payment.visibility = View.GONE
                                    bt_reset_card_detail.visibility = View.VISIBLE
                                }

                                // Lets other screens listening on the bus reload their card
                                // details.
                                val fragmentMessage = Events.FragmentActivityMessage("refresh_card_details")
                                GlobalBus.bus.post(fragmentMessage)
                                if (!isAdded) return@Consumer

                                if (taskFor.isNotEmpty()) {
                                    // With a task_for argument the user must confirm a dialog,
                                    // which then navigates back; otherwise a snack bar is shown
                                    // and the user stays on the screen.
                                    showSuccessDialog(response.message)
                                } else {
                                    GarsanixUtils.showSnackBar(response.message, activity!!)
                                }
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, Consumer { throwable ->
                        GarsanixUtils.dismissProgressDialog()
                        // Progress is dismissed before the isAdded check, so it never stays on
                        // screen after a failure.
                        if (!isAdded) return@Consumer
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string
                                .something_went_wrong)), activity)
                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)),
                    activity)
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out; it triggers the activity's back
     * handling.
     */
    private fun showSuccessDialog(message: String) {
        val builder = AlertDialog.Builder(activity!!, R.style.AlertDialogStyle)
        val dialog = builder.create()
        dialog.setTitle(getString(R.string.garsanix))
        dialog.setMessage(message)
        dialog.setCancelable(false)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, GarsanixUtils.getString(activity!!, getString(R.string.ok)),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        activity!!.onBackPressed()
                    }
                })
        dialog.show()
    }

    /**
     * Loads the saved card from the backend and fills the locked fields.
     */
    private fun callGetCcDetail() {
        if (Connectivity.isConnected(activity)) {

            GarsanixUtils.showProgressDialog(activity!!, true)

            getCcDetail()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { response ->
                        if (response != null) {
                            if (response.status == 200) {
                                GarsanixUtils.dismissProgressDialog()
                                // An answer that arrives after the user has left the screen has no
                                // fields to fill.
                                if (!isAdded) return@Consumer
                                // Only last4, exp_month and exp_year come back, so the card number
                                // is shown masked and the expiry is built from the two formatted
                                // parts.
                                et_card_number.setText(getString(R.string.card_x, response.data.last4))
                                et_expire_date.setText(getString(R.string.month_year, GarsanixUtils.changeMonthFormat(response
                                        .data.exp_month), GarsanixUtils.changeYearFormat(response.data.exp_year)))
                                et_card_number.isEnabled = false
                                et_expire_date.isEnabled = false
                                et_cvv.isEnabled = false
                                bt_save_payment.visibility = View.GONE
                                bt_reset_card_detail.visibility = View.VISIBLE
                            } else {
                                GarsanixUtils.dismissProgressDialog()
                                GarsanixUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, Consumer { throwable ->
                        GarsanixUtils.dismissProgressDialog()
                        if (!isAdded) return@Consumer
                        Log.e("API error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string
                                .something_went_wrong)), activity)
                    })
        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)),
                    activity)
        }
    }

    /**
     * The backend receives only the Stripe token under cc_token, never the raw card number or CVV.
     */
    private fun addCcDetail(token: String): Observable<AddCardModel> {
        val map = HashMap<String, String>()
        map["cc_token"] = token
        return APIServices().getApiInterface().addccdetail(map)
    }

    /**
     * Sends an empty parameter map.
     */
    private fun getCcDetail(): Observable<CardDetailModel> = APIServices().getApiInterface().getccdetail(HashMap())

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.bus.unregister(this)
    }

    /**
     * Compares against the text of the refresh_language resource; any other message, including
     * refresh_card_details, is ignored here.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

}
