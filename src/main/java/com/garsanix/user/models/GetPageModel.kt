/*
 * Pairs a StaticPageData payload with a message and an integer status code.
 */
package com.garsanix.user.models

data class GetPageModel(val data: StaticPageData, val message: String, val status: Int)
