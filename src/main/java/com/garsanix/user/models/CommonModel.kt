/*
 * Holds only a message and integer status, with no data payload.
 */
package com.garsanix.user.models

data class CommonModel(val message: String, val status: Int)
