/*
 * Immutable thread record holding ids, a subject, message text and a creation-time string.
 */
package com.garsanix.user.models

data class ThreadList(
    val id: Int,
    val user_id: Int,
    val sp_user_id: Int,
    val usertype: String,
    val subject: String,
    val message: String,
    val created_at: String
)
