/*
 * Groups a PayPal result into client details, response details and a response type string, with
 * Gson binding each snake_case key to a property.
 */
package com.garsanix.user.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Nullable defaults let any absent part stay null. Both nested models are Serializable, so
 * serializing this object also covers them.
 */
data class PaypalModel(
    @Expose
    @SerializedName("client")
    val client: PaypalClientModel? = null,
    @Expose
    @SerializedName("response")
    val response: PaypalResponseModel? = null,
    @Expose
    @SerializedName("response_type")
    val responseType: String? = null
): Serializable
