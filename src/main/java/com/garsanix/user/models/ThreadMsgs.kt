/*
 * Groups a list of ThreadMsgListResponse entries with last_id and a subject.
 */
package com.garsanix.user.models

data class ThreadMsgs(
    val list: List<ThreadMsgListResponse>,
    val last_id: Int,
    val subject: String
)
