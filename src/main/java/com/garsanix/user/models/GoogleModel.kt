/*
 * Carries nine mutable strings: name, email, google_id, social phone and country code, profile
 * image, and device type and token.
 */
package com.garsanix.user.models

data class GoogleModel(var first_name: String, var last_name: String, var email: String,
                       var google_id: String, var socialCountryCode: String,
                       var socialPhoneNo: String,
                       var newprofileImage: String, var device_type: String, var device_token: String)
