/*
 * Wraps a single ThreadMsgs payload with a message and an integer status.
 */
package com.garsanix.user.models

data class ThreadMsgResponse(
    val data: ThreadMsgs,
    val message: String,
    val status: Int
)
