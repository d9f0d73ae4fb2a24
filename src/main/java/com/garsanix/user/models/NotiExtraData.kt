/*
 * Holds ten read-only strings: person details, category name, datetime, notification_for and
 * request_id. Datetime and request_id stay unparsed text, and as a plain class it has no generated
 * equals or toString.
 */
package com.garsanix.user.models

class NotiExtraData(val first_name: String, val last_name: String,
                    val profile_image: String,
                    val email: String,
                    val phone: String,
                    val country_code: String,
                    val category_name: String,
                    val datetime: String,
                    val notification_for : String,
                    val request_id : String)
