/*
 * Holds one mutable address record: integer id and user_id plus text fields for the location.
 */
package com.garsanix.user.models

data class SignUpAddressDetails(
    var id: Int,
    var user_id: Int,
    var address: String,
    var postcode: String,
    var city: String,
    var state: String,
    var country: String,
    var u_country_code: String,
)
