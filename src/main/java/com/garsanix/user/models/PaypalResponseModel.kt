/*
 * Holds the response part of a PayPal result: its creation time, id, intent and state, all kept as
 * plain strings.
 */
package com.garsanix.user.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each field defaults to null when its key is missing. Serializable lets this travel inside a
 * serialized PaypalModel.
 */
data class PaypalResponseModel(
    @Expose
    @SerializedName("create_time")
    val createTime: String? = null,
    @Expose
    @SerializedName("id")
    val id: String? = null,
    @Expose
    @SerializedName("intent")
    val intent: String? = null,
    @Expose
    @SerializedName("state")
    val state: String? = null
): Serializable
