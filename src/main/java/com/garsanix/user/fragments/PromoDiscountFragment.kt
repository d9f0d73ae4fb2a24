/*
 * Lets a signed-in user view the promo code stored on their account and apply a new one, using the
 * app's stored user model as shared state. When the view is ready, a stored non-empty code
 * triggers a detail request whose answer fills the promo block. Otherwise the block stays hidden
 * until the apply button sends the typed code. A successful apply copies the code's fields into
 * the user model and saves it through the app's login helper. A failed detail lookup clears them
 * and saves again. Bus events from elsewhere can re-run the label setup after a language switch.
 */
package com.garsanix.user.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.navigation.NavigationView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.models.PromocodeModel
import com.garsanix.user.models.SignUpModelData
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.retrofit.RequestParameters
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_promo_discount.*

import org.greenrobot.eventbus.Subscribe

class PromoDiscountFragment : Fragment() {

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Read once when the fragment is constructed. Both request paths change this same object and
     * save it, so its promo fields always hold the last server answer that was acted on.
     */
    private var userModel: SignUpModelData = GarsanixApplication.getLoggedInUser(GarsanixApplication.getPref())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister in onDestroyView, so each created view registers once.
        // EventBus throws if the same subscriber is registered twice.
        GlobalBus.bus.register(this)
        return inflater.inflate(R.layout.fragment_promo_discount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as HomeActivity).findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_promo_notification)

        // Set before any request starts, because both response handlers pass it to loginUser to
        // save the user model.
        sharedPreferences = context!!.getSharedPreferences(
                "pref_user", Context.MODE_PRIVATE)

        //set strings according to selection of language
        initViews()

        et_promo_code.inputType = InputType.TYPE_CLASS_TEXT

        // AllCaps upper-cases letters as they are typed, so "save10" is entered and sent as
        // "SAVE10".
        et_promo_code.filters = arrayOf<InputFilter>(InputFilter.AllCaps())

        // A stored code such as "SAVE10" shows the detail block and fetches its details. An empty
        // code keeps the block hidden, since there is nothing to show.
        if (userModel.promocode.isNotEmpty()) {
            ll_hide_promo_detail.visibility = View.VISIBLE

            getPromoCodeDetails()
        } else {
            ll_hide_promo_detail.visibility = View.GONE
        }

        btn_apply_promo_code.setOnClickListener { v: View ->

            GarsanixUtils.hideKeyboard(context!!, btn_apply_promo_code)

            val promoCode: String = et_promo_code.text.toString()

            // Trimming makes an all-space entry such as "   " count as empty, so it gets the
            // prompt snackbar and no request is sent.
            if (TextUtils.isEmpty(promoCode.trim())) {
                GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.val_enter_promo_code)), activity)
            } else {
                addPromoCode()
            }
        }


    }

    /**
     * initViews is set the string according to language change
     */
    private fun initViews() {
        toolbar_title.text = GarsanixUtils.getString(activity!!, getString(R.string.promo_discounts))
        txt_promo_disc.text = GarsanixUtils.getString(activity!!, getString(R.string.promo_discount_active_on_acc))
        txt_promo_desc.text = GarsanixUtils.getString(activity!!, getString(R.string.promo_description))
        txt_effective_date.text = GarsanixUtils.getString(activity!!, getString(R.string.effective_date))
        txt_end_date.text = GarsanixUtils.getString(activity!!, getString(R.string.end_date))
        txt_promo_acct.text = GarsanixUtils.getString(activity!!, getString(R.string.applying_a_new_promo))
        txt_enter_promo_code.text = GarsanixUtils.getString(activity!!, getString(R.string.enter_new_promo_code))
        et_promo_code.hint = GarsanixUtils.getString(activity!!, getString(R.string.promo_code_hint))
        btn_apply_promo_code.text = GarsanixUtils.getString(activity!!, getString(R.string.apply))
    }

    /**
     * Add PromoCode request
     */
    private fun addPromoCode() {
        // Unlike the detail request, the apply request shows no progress dialog.
        if (Connectivity.isConnected(activity)) {
            // The request runs on the IO scheduler and its result comes back on the main thread,
            // because the handlers write to views.
            promoCode()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ promoCodeModel ->

                        // The answer may arrive after the user has left the screen, when its
                        // views and field are gone.
                        if (!isAdded) return@subscribe

                        if (promoCodeModel != null) {

                            // Only status 200 counts as success. Any other status shows the
                            // server's message and leaves the user model unchanged. A null model
                            // does nothing at all.
                            if (promoCodeModel.status == 200) {

                                GarsanixUtils.hideKeyboard(context!!, btn_apply_promo_code)

                                // The code is passed as the format argument of the off_percentage
                                // string.
                                txt_promo_text.text = getString(R.string.off_percentage, promoCodeModel.data.promocode)

                                txt_promo_code_percentage.text = promoCodeModel.data.description

                                // Turns the server's year-month-day text into a short month name,
                                // day and year, using the two patterns given.
                                txt_promo_start_date.text = GarsanixUtils.convertDateFormat("yyyy-MM-dd", "MMM dd, yyyy", promoCodeModel.data.start_date)
                                txt_promo_end_date.text = GarsanixUtils.convertDateFormat("yyyy-MM-dd", "MMM dd, yyyy", promoCodeModel.data.end_date)

                                ll_hide_promo_detail.visibility = View.VISIBLE

                                // Reads the field again when the answer arrives, not the value
                                // that was sent. This has to run before the field is cleared
                                // below, or an empty code would be stored.
                                userModel.promocode = et_promo_code.text.toString().trim()
                                userModel.promocode_type = promoCodeModel.data.promocode_type
                                userModel.promocode_value = promoCodeModel.data.promocode_value
                                userModel.promocode_id = promoCodeModel.data.id

                                et_promo_code.setText("")

                                /* Add user data into preference */
                                GarsanixApplication.loginUser(userModel, sharedPreferences, true)

                            } else {
                                GarsanixUtils.showSnackBar(promoCodeModel.message, activity)
                            }

                        }

                    }, { throwable ->

                        if (!isAdded) return@subscribe
                        Log.e("error", throwable.toString())
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                    })

        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }

    }

    /**
     * Request Object
     */
    private fun promoCode(): Observable<PromocodeModel> {
        // Sends the trimmed text with the user-type constant. The result is the same model type
        // that the detail request returns.
        return APIServices().apiInterface.addPromoCode(et_promo_code.text.toString().trim(), RequestParameters.USER_TYPE_USER)
    }


    /**
     * get promoCode Detail
     */
    private fun getPromoCodeDetails() {
        if (Connectivity.isConnected(activity)) {

            // The dialog is closed in the success, non-200 and error branches.
            GarsanixUtils.showProgressDialog(context!!,true)

            promoCodeDetail()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ promoCodeModel ->

                        if (!isAdded) {
                            return@subscribe
                        }

                        if (promoCodeModel != null) {

                            if (promoCodeModel.status == 200) {

                                GarsanixUtils.dismissProgressDialog()

                                // Fills the same views as a successful apply. The user model is
                                // not touched here, because the code is already stored.
                                txt_promo_text.text = getString(R.string.off_percentage, promoCodeModel.data.promocode)

                                txt_promo_code_percentage.text = promoCodeModel.data.description

                                txt_promo_start_date.text = GarsanixUtils.convertDateFormat("yyyy-MM-dd", "MMM dd, yyyy", promoCodeModel.data.start_date)

                                txt_promo_end_date.text = GarsanixUtils.convertDateFormat("yyyy-MM-dd", "MMM dd, yyyy", promoCodeModel.data.end_date)

                            } else {

                                GarsanixUtils.dismissProgressDialog()

                                // A non-200 answer for the stored code is taken to mean it no
                                // longer applies. The block is hidden, and the code, type and
                                // value are reset to empty, empty and 0.0f before saving.
                                ll_hide_promo_detail.visibility = View.GONE

                                userModel.promocode = ""
                                userModel.promocode_type = ""
                                userModel.promocode_value = 0.0f

                                et_promo_code.setText("")

                                /* Add user data into preference */
                                GarsanixApplication.loginUser(userModel, sharedPreferences, true)

                            }
                        }

                    }, { throwable ->
                        Log.e("error", throwable.toString())
                        // Runs before the isAdded check, so the dialog is closed even if the user
                        // has already left the screen.
                        GarsanixUtils.dismissProgressDialog()
                        if (!isAdded) return@subscribe
                        GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.something_went_wrong)), activity)
                    })

        } else {
            GarsanixUtils.showSnackBar(GarsanixUtils.getString(activity!!, getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Request Object
     */
    private fun promoCodeDetail(): Observable<PromocodeModel> {
        // Looks up the code stored in the user model, not the text in the input field.
        return APIServices().apiInterface.getPromoCodeDetailsWS(userModel.promocode, RequestParameters.USER_TYPE_USER)
    }

    /**
     * Bus subscriber: refreshes the texts when the language changes
     */
    @Suppress("unused")
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // The message is compared with the refresh_language text as resolved now. On a match,
        // every label is set again through initViews.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }
    
    /**
     * Unregistering here rather than in onDestroy stops bus events from reaching initViews once
     * the synthetic view references are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.bus.unregister(this)
    }

}
