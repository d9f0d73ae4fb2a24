/*
 * One message entry within a thread, made of integer ids and string fields.
 */
package com.garsanix.user.models

data class ThreadMsgListResponse(
    val id: Int,
    val contact_id: Int,
    val reply_by: String,
    val message: String,
    val created_at: String,
    val updated_at: String
)
