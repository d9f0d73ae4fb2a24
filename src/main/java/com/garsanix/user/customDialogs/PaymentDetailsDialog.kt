/*
 * Builds a payment-summary dialog: the constructor inflates dialog_payment_details, fills its
 * labels, shows the charge rows, and picks which rows appear based on receipt mode, the
 * description, refund status and promo code. The base amount before any typed tip is kept in
 * totalAmount, set either by the constructor's branches or by showDiscount. After that, the tip
 * field's watcher calls calculateTotalAmount to redraw the final amount as totalAmount plus the
 * typed tip. Confirm dismisses the dialog and hands the final amount text, without the currency
 * symbol, and the tip to OnItemClick, choosing the PayPal callback by the user's country. Callers
 * construct it, call setOnItemClick, then showDialog.
 */
package com.garsanix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.icu.text.DecimalFormat
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.utils.GarsanixUtils

import java.math.BigDecimal
import java.util.Locale

/**
 * serviceCharge and otherCharge arrive as text and are parsed with toFloat wherever arithmetic is
 * needed, so text that is not a number throws NumberFormatException during construction. Most
 * other parameters are read only inside init and are not kept as fields.
 */
class PaymentDetailsDialog(
    activity: Activity,
    internal var context: Context,
    serviceCharge: String,
    otherCharge: String,
    tip: Float,
    promocode: String,
    promocode_type: String,
    promocode_value: Float,
    refund_status: String,
    refund_percentage: String,
    refund_amount: Float,
    isReceipt: Boolean,
    recurringType: String,
    showPaymentDescription: Boolean,
    description: String,
    promocodeAmountForUser: Double
) {

    val activity: Activity
    /**
     * Kept as strings because the charge rows show them exactly as given, while totals parse them
     * again each time.
     */
    private var serviceCharge = ""
    private var otherCharge = ""
    private var tip = 0f
    private var refund_amount = 0f
    private var dialog: Dialog? = null
    private var txtTitle: AppCompatTextView? = null
    private var txtServiceCharge: AppCompatTextView? = null
    private var txtOtherCharge: AppCompatTextView? = null
    private var txtPromoCode: AppCompatTextView? = null
    private var txtPromoCodeDiscount: AppCompatTextView? = null
    private var txtTip: AppCompatTextView? = null
    private var txtShowTip: AppCompatTextView? = null
    private var txtRefundAmt: AppCompatTextView? = null
    private var txtFinalAmt: AppCompatTextView? = null
    private var llPromocode: LinearLayout? = null
    private var llPromocodeDiscount: LinearLayout? = null
    private var llTipAfterPayment: LinearLayout? = null
    private var llTip: LinearLayout? = null
    private var llRefund: LinearLayout? = null
    private var llDescription: LinearLayout? = null
    private var tvServiceCharge: AppCompatTextView? = null
    private var tvOtherCharge: AppCompatTextView? = null
    private var tvPromocode: AppCompatTextView? = null
    private var tvPromocodeDiscount: AppCompatTextView? = null
    private var tvTip: AppCompatTextView? = null
    private var tvRefundAmount: AppCompatTextView? = null
    private var tvFinalAmount: AppCompatTextView? = null
    private var txtShowPaymentDesc: AppCompatTextView? = null
    private var txtAfterPayDescWithoutBg: AppCompatTextView? = null
    private var etTip: AppCompatEditText? = null
    private var txtDescTitle: AppCompatTextView? = null
    private var tvConfirm: AppCompatTextView? = null
    private var ivCancel: AppCompatImageView? = null
    /**
     * The amount that calculateTotalAmount adds the typed tip to. It is assigned in the
     * constructor's no-promo branches or by showDiscount.
     */
    private var totalAmount = 0f
    /**
     * Left null until setOnItemClick is called; Confirm uses a safe call, so with no listener a
     * tap only dismisses the dialog.
     */
    private var onItemClick: OnItemClick? = null

    /**
     * Both callbacks receive the final amount as shown, minus the currency symbol, and the tip as
     * text. This class passes an empty string for paymentDescription.
     */
    interface OnItemClick {
        fun callPaypalPaymentClick(finalAmount: String, tip: String, paymentDescription: String)
        fun buttonClick(finalAmount: String, tip: String, paymentDescription: String)
    }

    init {
        this.activity = activity
        this.context = context
        this.serviceCharge = serviceCharge
        this.otherCharge = otherCharge
        this.tip = tip
        this.refund_amount = refund_amount
        // Every view below is looked up through this dialog's content, so the dialog must exist
        // and have its layout set before any findViewById call.
        dialog = Dialog(this.context, R.style.DialogSlideAnim)

        // Android requires window features to be requested before setContentView, which is why
        // this call comes first.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the keyboard closed when the dialog opens, even though the tip field is editable.
        dialog!!.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_payment_details)
        // A transparent window background lets the layout's own background show. The dialog then
        // takes the full width and wraps its height.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setGravity(Gravity.CENTER)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Supplies currency_symbol for every amount row and the address country that Confirm uses
        // to choose a callback.
        val userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

        txtTitle = dialog!!.findViewById(R.id.txt_title)
        txtServiceCharge = dialog!!.findViewById(R.id.txt_service_charge)
        txtOtherCharge = dialog!!.findViewById(R.id.txt_other_charge)
        txtPromoCode = dialog!!.findViewById(R.id.txt_promo_code)
        txtPromoCodeDiscount = dialog!!.findViewById(R.id.txt_promo_code_discount)
        txtTip = dialog!!.findViewById(R.id.txt_tip)
        txtShowTip = dialog!!.findViewById(R.id.txt_show_tip)
        txtRefundAmt = dialog!!.findViewById(R.id.txt_refunded_amt)
        txtFinalAmt = dialog!!.findViewById(R.id.txt_final_amt)

        txtTitle!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.payment_summary))
        txtServiceCharge!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.service_charge))
        txtOtherCharge!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.other_charge))
        txtPromoCode!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.promo_code))
        txtPromoCodeDiscount!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.promocode_discount))
        txtTip!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.tip))
        txtShowTip!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.tip))
        txtRefundAmt!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.refunded_amount))
        txtFinalAmt!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.final_amount))

        llPromocode = dialog!!.findViewById(R.id.ll_promocode)
        llPromocodeDiscount = dialog!!.findViewById(R.id.ll_promocode_discount)
        llTipAfterPayment = dialog!!.findViewById(R.id.ll_tip_after_payment)
        llTip = dialog!!.findViewById(R.id.ll_tip)
        llRefund = dialog!!.findViewById(R.id.ll_refund)
        llDescription = dialog!!.findViewById(R.id.ll_description)

        tvServiceCharge = dialog!!.findViewById(R.id.tv_service_charge)
        tvOtherCharge = dialog!!.findViewById(R.id.tv_other_charge)
        tvPromocode = dialog!!.findViewById(R.id.tv_promocode)
        tvPromocodeDiscount = dialog!!.findViewById(R.id.tv_promocode_discount)
        tvTip = dialog!!.findViewById(R.id.tv_tip)
        tvRefundAmount = dialog!!.findViewById(R.id.tv_refund_amount)
        tvFinalAmount = dialog!!.findViewById(R.id.tv_final_amount)

        txtShowPaymentDesc = dialog!!.findViewById(R.id.txt_after_payment_description)
        txtAfterPayDescWithoutBg = dialog!!.findViewById(R.id.txt_after_pay_desc_without_bg)
        etTip = dialog!!.findViewById(R.id.et_tip)
        txtDescTitle = dialog!!.findViewById(R.id.txt_description_title)
        txtDescTitle!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.description))
        tvConfirm = dialog!!.findViewById(R.id.tv_confirm)
        tvConfirm!!.text = GarsanixUtils.getString(this.activity, this.context.getString(R.string.confirm))
        ivCancel = dialog!!.findViewById(R.id.iv_cancel)

        // Both charges are shown as given, without rounding, unlike the final amount, which is
        // formatted with %.2f.
        tvServiceCharge!!.text =
            this.context.getString(R.string.dollar_price, userData.currency_symbol, this.serviceCharge)
        tvOtherCharge!!.text =
            this.context.getString(R.string.dollar_price, userData.currency_symbol, this.otherCharge)
        // Lets a long description scroll inside its own TextView.
        txtShowPaymentDesc!!.movementMethod = ScrollingMovementMethod()

        // Closing with the cross sends no callback.
        ivCancel!!.setOnClickListener {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }

        // Receipt mode is a read-only view: the tip is locked and shown as a plain row instead of
        // the input, and Confirm is hidden.
        if (isReceipt) {
            etTip!!.isEnabled = false
            // This setText runs before the TextWatcher is attached below, so it does not trigger
            // calculateTotalAmount.
            etTip!!.setText(this.tip.toString())
            tvTip!!.text = this.context.getString(R.string.dollar_price, userData.currency_symbol, this.tip.toString())
            tvConfirm!!.visibility = View.GONE
            llTipAfterPayment!!.visibility = View.VISIBLE
            llTip!!.visibility = View.GONE

            if (showPaymentDescription) {
                txtShowPaymentDesc!!.visibility = View.VISIBLE
                llDescription!!.visibility = View.VISIBLE
                // An empty description shows "-" in the plain text view instead of the scrolling
                // one.
                if (description.isEmpty()) {
                    txtAfterPayDescWithoutBg!!.visibility = View.VISIBLE
                    txtShowPaymentDesc!!.visibility = View.GONE
                    txtAfterPayDescWithoutBg!!.text = "-"
                } else {
                    txtAfterPayDescWithoutBg!!.visibility = View.GONE
                    txtShowPaymentDesc!!.visibility = View.VISIBLE
                    txtShowPaymentDesc!!.text = description
                }
            } else {
                // The text is still set even though the row is hidden.
                txtShowPaymentDesc!!.visibility = View.GONE
                llDescription!!.visibility = View.GONE
                txtShowPaymentDesc!!.text = description
            }

            // The refund row appears only when refund_status equals the localized "paid" string.
            // For example, an amount of 12.5 and a percentage of "25" give "12.50 (25%)" inside
            // dollar_price.
            if (refund_status == this.context.getString(R.string.paid)) {
                llRefund!!.visibility = View.VISIBLE
                tvRefundAmount!!.text = this.context.getString(
                    R.string.dollar_price,
                    userData.currency_symbol, "%.2f".format(this.refund_amount) + " (" + refund_percentage + "%)"
                )
            } else {
                llRefund!!.visibility = View.GONE
            }

            // A non-empty code lets showDiscount fill the discount row and the final amount, and
            // set totalAmount.
            if (promocode.isNotEmpty()) {
                llPromocode!!.visibility = View.VISIBLE
                llPromocodeDiscount!!.visibility = View.VISIBLE
                tvPromocode!!.text = promocode
                showDiscount(promocode_type, promocode_value)
            } else {
                // Example: other 10, service 50, tip 5, refund 0 gives 65.00. A tip of zero or
                // below is left out of the sum.
                if (recurringType.equals("non_recurring")) {
                    llPromocode!!.visibility = View.GONE
                    llPromocodeDiscount!!.visibility = View.GONE

                    totalAmount =
                        if (tip > 0)
                            otherCharge.toFloat() + serviceCharge.toFloat() + tip - refund_amount
                        else
                            otherCharge.toFloat() + serviceCharge.toFloat() - refund_amount

                    tvFinalAmount!!.text = this.context.getString(
                        R.string.dollar_price,
                        userData.currency_symbol, "%.2f".format(totalAmount)
                    )

                } else {
                    // For any other recurring type without a code, the code row stays hidden but
                    // the discount row shows promocodeAmountForUser, handled as the promo value.
                    llPromocode!!.visibility = View.GONE
                    llPromocodeDiscount!!.visibility = View.VISIBLE
                    tvPromocode!!.text = promocode
                    showDiscount(promocode_type, promocodeAmountForUser.toFloat())
                }
            }
        } else {
            // The description rows follow the same rules as in receipt mode.
            if (showPaymentDescription) {
                txtShowPaymentDesc!!.visibility = View.VISIBLE
                llDescription!!.visibility = View.VISIBLE
                if (description.isEmpty()) {
                    txtAfterPayDescWithoutBg!!.visibility = View.VISIBLE
                    txtShowPaymentDesc!!.visibility = View.GONE
                    txtAfterPayDescWithoutBg!!.text = "-"
                } else {
                    txtAfterPayDescWithoutBg!!.visibility = View.GONE
                    txtShowPaymentDesc!!.visibility = View.VISIBLE
                    txtShowPaymentDesc!!.text = description
                }
            } else {
                txtShowPaymentDesc!!.visibility = View.GONE
                llDescription!!.visibility = View.GONE
                txtShowPaymentDesc!!.text = description
            }

            // Before payment the editable tip input replaces the read-only tip row.
            llTipAfterPayment!!.visibility = View.GONE
            llTip!!.visibility = View.VISIBLE

            if (promocode.isNotEmpty()) {
                llPromocode!!.visibility = View.VISIBLE
                llPromocodeDiscount!!.visibility = View.VISIBLE
                tvPromocode!!.text = promocode
                showDiscount(promocode_type, promocode_value)
            } else {
                llPromocode!!.visibility = View.GONE
                llPromocodeDiscount!!.visibility = View.GONE

                // Without a code, the base is only the two charges, e.g. 10 + 50 = 60.00. The tip
                // is added later by the watcher.
                totalAmount =
                    otherCharge.toFloat() + serviceCharge.toFloat()

                tvFinalAmount!!.text = this.context.getString(
                    R.string.dollar_price,
                    userData.currency_symbol, "%.2f".format(totalAmount)
                )
            }
        }

        // Recomputes the final amount after every edit of the tip field.
        etTip!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (etTip!!.text.toString().isNotEmpty()) {
                    var isDouble: Boolean
                    // BigDecimal is used only to check that the text parses. Input such as "." or
                    // "-" fails, and the tip is then treated as 0. Example: base 60 and "2.5" give
                    // 62.50.
                    try {
                        BigDecimal(etTip!!.text.toString())
                        isDouble = true
                    } catch (e: Exception) {
                        isDouble = false
                    }
                    if (isDouble) calculateTotalAmount(etTip!!.text.toString())
                    else calculateTotalAmount("0")
                } else {
                    calculateTotalAmount("0")
                }
            }
        })

        // These logs record the values at construction time, before the user edits the tip.
        Log.d("Final Amount : ", tvFinalAmount!!.text.toString())
        Log.d("Tip : ", etTip!!.text.toString())

        tvConfirm!!.setOnClickListener {
            if (dialog != null) {
                dialog!!.dismiss()
            }
            // Blank input or a lone "." becomes "0"; any other trimmed text is passed on
            // unchanged.
            val tip = if (etTip!!.text.toString().trim().isEmpty() || etTip!!.text.toString().trim() == ".") {
                "0"
            } else {
                etTip!!.text.toString().trim()
            }

            // Users in Mexico are sent to the PayPal payment flow
            if (userData.useraddress.country == "Mexico") {
                // The amount is the displayed final text with the currency symbol removed.
                // Anything else the dollar_price pattern adds stays in the string.
                onItemClick?.callPaypalPaymentClick(
                    tvFinalAmount!!.text.toString().replace(userData.currency_symbol, ""), tip, ""
                )
            } else if (userData.useraddress.country == "México") {
                onItemClick?.callPaypalPaymentClick(
                    tvFinalAmount!!.text.toString().replace(userData.currency_symbol, ""), tip, ""
                )
            } else {
                onItemClick?.buttonClick(
                    tvFinalAmount!!.text.toString().replace(userData.currency_symbol, ""), tip, ""
                )
            }
        }
    }

    /**
     * Shows totalAmount plus the tip, formatted to two decimals, e.g. 45 + 2.5 gives 45.50.
     * Callers pass only text that parses, or "0". The user is read again on each call.
     */
    private fun calculateTotalAmount(tip: String) {
        val userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
        tvFinalAmount!!.text =
            this.context.getString(R.string.dollar_price, userData.currency_symbol, "%.2f".format(totalAmount + tip.toFloat()))
    }

    /**
     * Fills the discount row, redraws the final amount and sets totalAmount. A type equal to the
     * localized "percentage" string takes a share of the service charge; any other type is treated
     * as a fixed amount.
     */
    private fun showDiscount(promocode_type: String, promocode_value: Float) {
        val userData = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

        if (promocode_type.equals(this.context.getString(R.string.percentage))) {

            // Rounded to two places before use, so the shown discount and the subtracted discount
            // agree. For example, a service charge of 50 and a value of 10 give 5.00. Formatted
            // with a dot whatever the locale, so that toFloat can read it back.
            val discount_amt = "%.2f".format(Locale.US, this.serviceCharge.toFloat() / 100 * promocode_value).toFloat()

            // On API 24 and later, ICU DecimalFormat("0.00") formats the amount. Older versions
            // round half-up with Math.round first. Either way, 5.0 at 10% shows "5.00 (10.0%)",
            // because Float.toString keeps ".0".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvPromocodeDiscount!!.text = this.context.getString(
                    R.string.dollar_price,
                    userData.currency_symbol,
                    DecimalFormat("0.00").format(discount_amt) + " (" + promocode_value.toString() + "%)"
                )
            } else {
                val rounded_discount_amt: Double = Math.round(discount_amt.toDouble() * 100.0) / 100.0
                tvPromocodeDiscount!!.text = this.context.getString(
                    R.string.dollar_price,
                    userData.currency_symbol, "%.2f".format(rounded_discount_amt) + " (" + promocode_value.toString() + "%)"
                )
            }

            // Here tip is the tip passed to the constructor. Example: service 50, other 10, tip 5,
            // discount 5, refund 0 gives 60.00.
            if (tip > 0) {
                tvFinalAmount!!.text = this.context.getString(
                    R.string.dollar_price,
                    userData.currency_symbol, "%.2f".format(this.tip + this.serviceCharge.toFloat() + this.otherCharge.toFloat() - discount_amt - this.refund_amount)
                )
            } else {
                tvFinalAmount!!.text = this.context.getString(
                    R.string.dollar_price,
                    userData.currency_symbol, "%.2f".format(this.serviceCharge.toFloat() + this.otherCharge.toFloat() - discount_amt - this.refund_amount)
                )
            }

            // The stored base leaves out the tip, so the watcher can add the typed tip without
            // counting it twice.
            totalAmount = this.serviceCharge.toFloat() + this.otherCharge.toFloat() - discount_amt - this.refund_amount

        } else {
            // A fixed amount at or above the service charge is capped at it. For example, 60
            // against a service charge of 50 shows a discount of 50, and the final amount is other
            // plus tip minus refund.
            if (promocode_value >= this.serviceCharge.toFloat()) {
                tvPromocodeDiscount!!.text = this.context.getString(
                    R.string.dollar_price,
                    userData.currency_symbol, this.serviceCharge
                )

                if (tip > 0) {
                    tvFinalAmount!!.text = this.context.getString(
                        R.string.dollar_price,
                        userData.currency_symbol, "%.2f".format(tip + this.otherCharge.toFloat() - this.refund_amount)
                    )
                } else {
                    tvFinalAmount!!.text = this.context.getString(
                        R.string.dollar_price,
                        userData.currency_symbol, "%.2f".format(this.otherCharge.toFloat() - this.refund_amount)
                    )
                }

                // With the service charge fully discounted, the base for later tip additions is
                // the other charge less the refund.
                totalAmount = this.otherCharge.toFloat() - this.refund_amount

            } else {
                // The discount is shown via Float.toString, e.g. "15.0", not two-decimal
                // formatting.
                tvPromocodeDiscount!!.text = this.context.getString(
                    R.string.dollar_price,
                    userData.currency_symbol, promocode_value.toString()
                )

                // Example: service 50, code 15, other 10, tip 5, refund 0 gives 50.00.
                if (tip > 0) {
                    tvFinalAmount!!.text = this.context.getString(
                        R.string.dollar_price,
                        userData.currency_symbol, "%.2f".format(this.serviceCharge.toFloat() - promocode_value + this.otherCharge.toFloat() + this.tip - this.refund_amount)
                    )
                } else {
                    tvFinalAmount!!.text = this.context.getString(
                        R.string.dollar_price,
                        userData.currency_symbol, "%.2f".format(this.serviceCharge.toFloat() - promocode_value + this.otherCharge.toFloat() - this.refund_amount)
                    )
                }

                // Example: 50 − 15 + 10 stores 45, to which calculateTotalAmount adds the typed
                // tip.
                totalAmount = this.serviceCharge.toFloat() - promocode_value + this.otherCharge.toFloat()
            }
        }
    }

    /**
     * Reports whether the dialog is currently on screen.
     */
    fun isDialogShow() = dialog!!.isShowing

    fun showDialog() = dialog!!.show()

    /**
     * Must be called before the user taps Confirm, or the tap only closes the dialog.
     */
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }
}
