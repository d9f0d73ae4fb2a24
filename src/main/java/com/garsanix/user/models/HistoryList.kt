/*
 * Pairs a workingDate string with the list of TimeSlotHistory entries for that date.
 */
package com.garsanix.user.models

data class HistoryList(val workingDate: String, val timeSlot: ArrayList<TimeSlotHistory>)
