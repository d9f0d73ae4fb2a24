/*
 * One immutable review entry whose users property nests a Spusers object beside its Float rating.
 */
package com.garsanix.user.models

data class ReviewListItem(
    val id:Int,
    val rating:Float,
    val review:String,
    val sp_user_id:Int,
    val created_at:String,
    val users:Spusers
)
