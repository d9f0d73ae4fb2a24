/*
 * One notification entry; read is the only var, so it alone can change after construction.
 */
package com.garsanix.user.models

data class NotificationModelItem(val id: Int, val user_id: Int, val sp_user_id: Int, val first_name: String, val last_name: String,
val profile_image: String, val msg: String,val msg_sp: String ,var read: String, val extra_params:NotificationModelExtraParams,  val created_at : String)
