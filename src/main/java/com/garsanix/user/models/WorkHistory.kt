/*
 * Wraps one list of HistoryList entries; the reference is fixed but the ArrayList contents stay
 * mutable.
 */
package com.garsanix.user.models

import java.util.ArrayList

data class WorkHistory(
    val list:  ArrayList<HistoryList>
)
