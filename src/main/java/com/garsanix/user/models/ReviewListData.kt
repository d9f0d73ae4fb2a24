/*
 * Pairs a list of review items with an Int last_id; both are non-null.
 */
package com.garsanix.user.models

data class ReviewListData(
    val list:List<ReviewListItem>,
    val last_id:Int
)
