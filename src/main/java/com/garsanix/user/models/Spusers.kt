/*
 * Holds a user's id, first and last name, and profile image string, all read-only.
 */
package com.garsanix.user.models

data class Spusers(
	val id: Int,
	val first_name: String,
	val last_name: String,
	val profile_image: String
)
