/*
 * Holds sign-up profile, location, currency and device details, each as a non-nullable string.
 */
package com.garsanix.user.models

/**
 * Country, state, currency and u_country_code fields are read-only; the others can be reassigned.
 */
data class SignUpModelDataForParsing(
	var first_name: String,
	var last_name: String,
	var email: String,
	var country_code: String,
	var phone: String,
	var profile_image: String,
	val country: String,
	val state: String,
	val currency_code: String,
	val currency_symbol: String,
	val u_country_code: String,
	var device_type: String,
	var device_token: String

)
