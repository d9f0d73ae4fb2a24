/*
 * Pairs a name with a category; both properties stay reassignable after construction.
 */
package com.garsanix.user.models

data class CategoriesModel(var name: String, var category: String)
