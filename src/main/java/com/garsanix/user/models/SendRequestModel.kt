/*
 * Groups a SendRequestDataModel payload with a message string and an integer status; all three are
 * read-only.
 */
package com.garsanix.user.models

data class SendRequestModel(
    val `data`: SendRequestDataModel,
    val message: String,
    val status: Int
)
