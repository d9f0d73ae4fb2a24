/*
 * Wraps a list of SubCategoryData with a message and an integer status.
 */
package com.garsanix.user.models

data class SubCategoryModel(
    val data: List<SubCategoryData>,
    val message: String,
    val status: Int
)
