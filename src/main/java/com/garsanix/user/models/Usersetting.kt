/*
 * Immutable record tying an id and user_id to the auto_start_task and auto_end_task string values.
 */
package com.garsanix.user.models

data class Usersetting(
    val id : Int,
    val user_id : Int,
    val auto_start_task : String,
    val auto_end_task : String
)
