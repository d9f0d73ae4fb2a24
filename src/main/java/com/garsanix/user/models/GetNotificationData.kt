package com.garsanix.user.models

/**
 * Holds a list of NotiList items along with an integer last_id.
 */
class GetNotificationData(val list: ArrayList<NotiList>, val last_id: Int)
