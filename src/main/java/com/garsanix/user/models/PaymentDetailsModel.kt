/*
 * Wraps one PaymentDetailsData together with a message and an integer status code.
 */
package com.garsanix.user.models

data class PaymentDetailsModel(
    val data: PaymentDetailsData,
    val message: String,
    val status: Int
)
