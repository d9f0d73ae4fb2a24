package com.garsanix.user.utils

import com.amazonaws.regions.Regions

object AppConstants {
    /** Base64 of the AWS keys; the project holds none, so these stay empty. */
    const val AMAZON_ACCESS_KEY = ""
    const val AMAZON_SECRET_KEY = ""
    val AMAZON_REGION: Regions = Regions.US_EAST_1

    /** The PayPal client id: the project holds none, and PayPal's service refuses an empty one. */
    const val PAYPAL_CLIENT_ID = "paypal_client_id_placeholder"

    /**
     * The request code for the camera result. It must not clash with other request codes of the
     * same screen.
     */
    const val REQUEST_CAPTURE_IMAGE = 101

    /** Field names of a chat message in the realtime database. */
    object MESSAGE {
        /**
         * Must match the timestamp property of FirebaseMessageModel.
         */
        const val TIMESTAMP = "timestamp"
    }
}
