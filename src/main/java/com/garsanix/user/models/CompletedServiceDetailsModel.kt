/*
 * Wraps a CompletedServiceDetailsData payload with a message and integer status.
 */
package com.garsanix.user.models

data class CompletedServiceDetailsModel(val data: CompletedServiceDetailsData,
                                        val message: String,
                                        val status: Int)
