/*
 * Immutable subcategory record; as a data class it compares and copies by value.
 */
package com.garsanix.user.models

data class SubCategoryData(
    val id: Int,
    val category_name: String,
    val category_name_sp: String,
    val category_image: String,
    val category_type: String,
    val parent_id: Int
)
