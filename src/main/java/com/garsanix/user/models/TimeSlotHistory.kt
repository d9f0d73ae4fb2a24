/*
 * Immutable history entry pairing history_id with start and end time strings.
 */
package com.garsanix.user.models

data class TimeSlotHistory(
    val history_id: Int,
    val starttime: String,
    val endtime: String
)
