/*
 * Holds one request as an immutable value; all fourteen properties are non-null, and amount and
 * datetime stay strings.
 */
package com.garsanix.user.models

data class RequestsObjects(val request_id: Int,val sp_user_id:Int,val datetime:String,val first_name:String,val last_name:String,
val profile_image:String,val category_name: String,val category_name_sp: String,val category_id: Int,val status:String,val rate:Float, val amount:String,
val recurring_type: String,val task_status: String)
