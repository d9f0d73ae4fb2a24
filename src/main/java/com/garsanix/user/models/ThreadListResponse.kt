/*
 * Bundles a list of ThreadList entries with a message and an integer status.
 */
package com.garsanix.user.models

data class ThreadListResponse(
    val `data`: List<ThreadList>,
    val message: String,
    val status: Int
)
