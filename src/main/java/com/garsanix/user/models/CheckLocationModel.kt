/*
 * Wraps a CheckLocationData flag with a message and integer status.
 */
package com.garsanix.user.models

data class CheckLocationModel(val data: CheckLocationData,
                              val message: String,
                              val status: Int)
