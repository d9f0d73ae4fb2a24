/*
 * Holds an unread notification count, a list of GetCategoryData entries, a message and a status
 * code.
 */
package com.garsanix.user.models

data class GetCategoryModel(val unread_notification_cnt: Int, val data: List<GetCategoryData>, val message: String, val status: Int)
