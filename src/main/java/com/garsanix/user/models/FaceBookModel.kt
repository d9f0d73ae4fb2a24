/*
 * Every property is var, so each profile, fb_id, phone and device field can be reassigned after
 * construction.
 */
package com.garsanix.user.models

data class FaceBookModel(
    var first_name: String,
    var last_name: String,
    var profile_image: String,
    var email: String,
    var fb_id: String,
    var socialCountryCode: String,
    var socialPhoneNo: String,


    var device_type: String,
    var device_token: String

)
