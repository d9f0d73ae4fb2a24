/*
 * Pairs a type string with a status string, both immutable and compared by value.
 */
package com.garsanix.user.models

data class Userrequests(
    val type: String,
    val status: String
)
