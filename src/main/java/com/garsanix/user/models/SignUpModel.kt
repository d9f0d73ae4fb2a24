/*
 * Groups a SignUpModelData payload with a message string and an integer status; all three fields
 * can be reassigned.
 */
package com.garsanix.user.models

data class SignUpModel(
    var data: SignUpModelData,
    var message: String,
    var status: Int
)
