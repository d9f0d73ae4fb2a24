/*
 * Holds one completed service record as immutable, non-null values: times, charges, promo and
 * refund figures, a person's name, contact and rating details, and category and company fields,
 * with no logic of its own.
 */
package com.garsanix.user.models

/**
 * As a data class it gets equals, hashCode, toString and copy over every constructor property;
 * most money amounts are Strings while tip, refund_amount and rate are Float and
 * promocode_amount_for_user is Double, so math across them needs conversion first.
 */
data class CompletedServiceDetailsData(
    val id: Int,
    val user_id: Int,
    val sp_user_id: Int,
    val category_id: Int,
    val datetime: String,
    val starttime: String,
    val endtime: String,
    val duration: String,
    val labour_amount: String,
    val promocode: String,
    val promocode_type: String,
    val payment_status: String,
    val promocode_value: String,
    val other_amount: String,
    val tip: Float,
    val app_fee: String,
    val paid_amount: String,
    val promocode_amount_for_user: Double,
    val first_name: String,
    val last_name: String,
    val review_submitted: String,
    val profile_image: String,
    val country_code: String,
    val phone: String,
    val email: String,
    val refund_percentage: String,
    val refund_status: String,
    val refund_amount: Float,
    val average_rating: String,
    val total_reviews: Int,
    val category_name: String,
    val category_name_sp: String,
    val rate: Float,
    val is_available: String,
    val recurring_type: String,
    val request_type: String,
    val status: String,
    val company_id : Int,
    val company_name : String,
    val description : String

)
