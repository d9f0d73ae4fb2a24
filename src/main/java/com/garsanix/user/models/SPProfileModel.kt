/*
 * Wraps one SPProfileData with a message and an integer status.
 */
package com.garsanix.user.models

data class SPProfileModel(
    val data: SPProfileData,
    val message: String,
    val status: Int
)
