/*
 * Describes the client side of a PayPal result: environment, SDK version, platform and product
 * name, each mapped by Gson from its snake_case JSON key.
 */
package com.garsanix.user.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to null, so a missing key leaves it null. It is Serializable so that a
 * serialized PaypalModel can include it.
 */
data class PaypalClientModel(
    @Expose
    @SerializedName("environment")
    val environment: String? = null,
    @Expose
    @SerializedName("paypal_sdk_version")
    val paypalSdkVersion: String? = null,
    @Expose
    @SerializedName("platform")
    val platform: String? = null,
    @Expose
    @SerializedName("product_name")
    val productName: String? = null
): Serializable
