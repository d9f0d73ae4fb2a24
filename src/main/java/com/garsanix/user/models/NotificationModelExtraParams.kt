/*
 * Extra details for one notification item; every field, ids included, is a String, so numeric use
 * needs parsing.
 */
package com.garsanix.user.models

data class NotificationModelExtraParams(val first_name: String,
                                        val last_name: String,val profile_image:String,val datetime: String,val contact_id:String,val notification_for: String, val category_id: String, val request_id: String, val recurring_type: String)
