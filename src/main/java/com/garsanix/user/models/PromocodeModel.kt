/*
 * Wraps one PromoCodeData with a message and an integer status.
 */
package com.garsanix.user.models

data class PromocodeModel(
		val data: PromoCodeData,
		val message: String,
		val status: Int
)
