/*
 * Pairs one name with its code, both as strings.
 */
package com.garsanix.user.models

data class StateList(val name: String, val code: String)
