/*
 * Holds ProfileData, a message and a status, all var, so they can be reassigned after
 * construction.
 */
package com.garsanix.user.models

data class GetProfileModel(var data: ProfileData, var message: String, var status: Int)
