/*
 * Holds one user's name, contact, token, social-login, device, promo code and currency fields as a
 * single mutable value, with nested setting and address objects carried alongside them.
 */
package com.garsanix.user.models

/**
 * Every property is a non-null var, so callers must supply every value except unread_message_cnt,
 * which defaults to 0; because all are primary-constructor properties, the generated equals,
 * hashCode, toString and copy cover every field, and copy shares the nested objects by reference.
 */
data class SignUpModelData(var first_name: String,
                             var last_name: String,
                             var email: String,
                             var country_code: String,
                             var phone: String,
                             var profile_image: String,
                             var access_token: String,
                             var google_id: String,
                             var facebook_id: String,
                             var id: Int,
                             var isuserexist: Int,
                             var unread_notification_cnt: Int,
                             var unread_message_cnt: Int = 0,
                             var is_verified: String,
                             var stripe_cust_id: String,
                             var usersetting: SignUpSetting,
                             var useraddress: SignUpAddressDetails,
                             var device_type: String,
                             var device_token: String,
                             var social_signup: Int,
                             var promocode: String,
                             var promocode_type: String,
                             var promocode_id: Int,
                             var promocode_value: Float,
                             var currency_code: String,
                             var currency_symbol: String
                             )
