/*
 * Supplies one AWSCredentials instance for the app, built lazily on first request from two Base64
 * constants that are decoded as UTF-8 text when the object is first initialised. Later calls
 * return the same cached instance.
 */
package com.garsanix.user

import android.util.Base64

import com.amazonaws.auth.AWSCredentials
import com.garsanix.user.utils.AppConstants

import kotlin.text.Charsets

object StartAWSCredentials {

    /**
     * Null until the first getAWSCredentials call, then reused on every later call.
     */
    private var awsCredentials: AWSCredentials? = null

    // Keys are stored Base64-encoded and decoded once when the object is initialised
    private val decodedAccessKey: String =
            String(Base64.decode(AppConstants.AMAZON_ACCESS_KEY, Base64.DEFAULT), Charsets.UTF_8)
    private val decodedSecretKey: String =
            String(Base64.decode(AppConstants.AMAZON_SECRET_KEY, Base64.DEFAULT), Charsets.UTF_8)

    fun getAWSCredentials(): AWSCredentials {
        if (awsCredentials == null) {
            awsCredentials = object : AWSCredentials {
                override fun getAWSAccessKeyId(): String {
                    return decodedAccessKey
                }

                override fun getAWSSecretKey(): String {
                    return decodedSecretKey
                }
            }
        }
        return awsCredentials!!
    }

}
