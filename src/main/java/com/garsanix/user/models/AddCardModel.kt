/*
 * The reply to adding a card: status, message, and data holding stripe_cust_id.
 */
package com.garsanix.user.models

data class AddCardModel(val data: AddCardData, val message: String, val status: Int)

data class AddCardData(val stripe_cust_id: String)
