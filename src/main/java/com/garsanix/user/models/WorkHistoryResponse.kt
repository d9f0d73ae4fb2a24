/*
 * Envelope pairing a WorkHistory payload with a message string and an integer status.
 */
package com.garsanix.user.models

data class WorkHistoryResponse(
    val data: WorkHistory,
    val message: String,
    val status: Int)
