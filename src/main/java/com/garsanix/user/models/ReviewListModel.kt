/*
 * Outermost layer: status and message wrap ReviewListData, which in turn holds the ReviewListItem
 * entries.
 */
package com.garsanix.user.models

data class ReviewListModel(
    val data: ReviewListData,
    val message: String,
    val status: Int
)
