/*
 * Wraps a GetNotificationData payload with a message and status; as a plain class, it has no
 * generated equals or copy.
 */
package com.garsanix.user.models

class GetNotificationModel(val data: GetNotificationData, val message: String, val status: Int)
