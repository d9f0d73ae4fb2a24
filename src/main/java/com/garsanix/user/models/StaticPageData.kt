/*
 * Holds a page's title and description text; data class equality compares both fields.
 */
package com.garsanix.user.models

data class StaticPageData(
	val description: String,
	val title: String
)
