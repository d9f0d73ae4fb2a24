/*
 * Holds one notification entry as a plain class, so instances get no generated equality or copy.
 */
package com.garsanix.user.models

class NotiList(
        val id: Int,
        val first_name: String,
        val last_name: String,
        val profile_image: String,
        val msg: String,
        val read: String,
        val extra_params: NotiExtraData,
        val created_at: String


)
