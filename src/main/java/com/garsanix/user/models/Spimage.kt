/*
 * Pairs an image id with its URL string; both values are read-only.
 */
package com.garsanix.user.models

data class Spimage(
	val image_id: Int,
	val image_url: String
)
