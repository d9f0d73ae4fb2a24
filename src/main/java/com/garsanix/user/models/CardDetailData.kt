/*
 * Holds last4 as a string, with exp_month and exp_year as integers.
 */
package com.garsanix.user.models

data class CardDetailData(val last4: String, val exp_month: Int, val exp_year: Int)
