/*
 * Carries one payment's breakdown: labour, other, total and paid amounts as Double, plus promocode
 * value and type, a description and a status.
 */
package com.garsanix.user.models

data class PaymentDetailsData(
    val labour_amount: Double,
    val other_amount: Double,
    val total_amount: Double,
    val paid_amount: Double,
    val promocode: String,
    val promocode_value: String,
    val promocode_type: String,
    val description: String,
    val payment_status: String
)
