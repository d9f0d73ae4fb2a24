/*
 * Holds one category with two name fields, an image, a type, parent_id and subcategorycount.
 */
package com.garsanix.user.models

data class GetCategoryData(
    val id: Int,
    val category_name: String,
    val category_name_sp: String,
    val category_image: String,
    val category_type: String,
    val parent_id: Int,
    val subcategorycount: Int
)
