/*
 * Holds one map listing entry with name, image, rating, coordinates, availability, rate and
 * distance.
 */
package com.garsanix.user.models

data class CategoryMapDataData(val id: Int,
                                val first_name: String,
                                val last_name: String,
                                val profile_image: String,
                                val average_rating: String,
                                val latitude: String,
                                val longitude: String,
                                val is_available: String,
                                val rate: Float,
                                val distance: Double)
