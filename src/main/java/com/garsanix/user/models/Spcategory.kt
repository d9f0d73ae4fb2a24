/*
 * Holds a category's id and two name strings, all read-only and non-nullable.
 */
package com.garsanix.user.models

data class Spcategory(
	val category_id: Int,
	val category_name: String,
	val category_name_sp: String
)
