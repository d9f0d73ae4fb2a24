/*
 * Holds a service provider's profile together with the details of one request with them:
 * categories, images, timing, payment, rating and review state. Every property is non-null, so a
 * profile can only be built when all values are present.
 */
package com.garsanix.user.models

/**
 * Only payment_status is var and can change after construction. The data-class equality and copy
 * cover every property, including both lists. Ratings, amounts and durations stay Strings for
 * callers to parse.
 */
data class SPProfileData(
    val first_name: String,
    val last_name: String,
    val email: String,
    val profile_image: String,
    val average_rating: String,
    val total_reviews: Int,
    val is_available: String,
    val about_me: String,
    val category_name: String,
    val category_name_sp: String,
    val country_code: String,
    val phone: String,
    val spcategories: List<Spcategory>,
    val spimages: List<Spimage>,
    val userrequests: Userrequests,
    val datetime: String,
    val starttime: String,
    val duration: String,
    val endtime: String,
    var payment_status: String,
    val paid_amount: String,
    val sp_user_id: Int,
    val rate: Float,
    val status: String,
    val review_submitted: String,
    val request_type: String,
    val request_id: Int,
    val recurring_type: String,
    val history_id: Int,
    val company_name: String,
    val company_id: Int,
    val description: String,


)
