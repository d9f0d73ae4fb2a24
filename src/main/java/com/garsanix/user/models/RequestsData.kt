/*
 * Groups a list of RequestsObjects with a separate integer last_id.
 */
package com.garsanix.user.models

data class RequestsData(
		val list: List<RequestsObjects>,
		val last_id: Int
)
