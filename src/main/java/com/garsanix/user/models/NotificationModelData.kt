/*
 * Holds the NotificationModelItem list together with a single integer last_id.
 */
package com.garsanix.user.models

data class NotificationModelData(val list: List<NotificationModelItem>, val last_id: Int)
