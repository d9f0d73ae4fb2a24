/*
 * Pairs a NotificationModelData payload with a text message and an integer status.
 */
package com.garsanix.user.models

data class NotificationModel(val data: NotificationModelData, val message: String, val status: Int)
