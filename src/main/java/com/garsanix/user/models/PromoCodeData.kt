/*
 * Immutable promo code record; promocode_value is its only Float, and both dates stay plain
 * strings.
 */
package com.garsanix.user.models

data class PromoCodeData(
		val id: Int,
		val promocode: String,
		val description: String,
		val promocode_for:String,
		val promocode_type: String,
		val promocode_value: Float,
		val start_date: String,
		val end_date: String,
		val usage: String,
		val status: String,
		val createdAt: String
)
