/*
 * A reply with status, message and a Versions payload, plus AppVersioning holding one version
 * string.
 */
package com.garsanix.user.models

data class AppVersionModel(val data: Versions, val message: String, val status: Int)

data class AppVersioning(val version: String)
