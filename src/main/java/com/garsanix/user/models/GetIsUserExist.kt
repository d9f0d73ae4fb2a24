/*
 * Pairs a Data payload with a message and an integer status code.
 */
package com.garsanix.user.models

data class GetIsUserExist(val data: Data, val message: String, val status: Int)
