/*
 * Holds one message entry: uerType and messageType codes, an Int image, text and a time string.
 */
package com.garsanix.user.models

data class DummyMessages(
    val uerType: Int,
    val messageType: Int,
    val image:Int,
    val textMessage:String,
    val textTime:String
)
