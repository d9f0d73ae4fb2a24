/*
 * Mutable profile record of eight non-null strings, all reassignable after construction.
 */
package com.garsanix.user.models

data class ProfileData(
		var first_name: String,
		var last_name: String,
		var email : String,
		var country_code : String,
		var phone : String,
		var profile_image : String,
		var currency_code : String,
		var currency_symbol : String
)
