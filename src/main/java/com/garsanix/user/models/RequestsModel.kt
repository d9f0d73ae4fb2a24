/*
 * Wraps one RequestsData together with a message and integer status.
 */
package com.garsanix.user.models

data class RequestsModel(
		val data: RequestsData,
		val message: String,
		val status: Int
)
