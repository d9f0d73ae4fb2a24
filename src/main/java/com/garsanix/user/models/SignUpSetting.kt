/*
 * Stores a settings record linked by user_id, with each setting held as a String.
 */
package com.garsanix.user.models

data class SignUpSetting(
	var id: Int,
	var user_id: Int,
	var auto_start_task: String,
	var fingerprint_facial_setting: String,
	var auto_end_task: String
)
