/*
 * Holds a coordinate pair with country_name and state; only latitute is read-only after
 * construction.
 */
package com.garsanix.user.models

data class UserCountryDataModel(
    val latitute: Double,
    var longitute: Double,
    var country_name: String,
    var state: String
)
