/*
 * Wraps a CardDetailData payload together with a message and integer status.
 */
package com.garsanix.user.models

data class CardDetailModel(val data: CardDetailData,
                            val message: String, val status: Int)
