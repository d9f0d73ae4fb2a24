/*
 * Wraps a list of CategoryMapDataData entries with a message and integer status.
 */
package com.garsanix.user.models

data class CategoryMapData(val data: List<CategoryMapDataData>,
                            val message: String, val status: Int)
