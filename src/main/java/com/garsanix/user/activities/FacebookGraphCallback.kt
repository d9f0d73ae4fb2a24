/*
 * Passes the JSON returned by a Graph request to the login callback's activity, which displays the
 * user's details.
 */
package com.garsanix.user.activities

import com.facebook.GraphRequest
import com.facebook.GraphResponse

import org.json.JSONObject

class FacebookGraphCallback(private val callback: FacebookLoginCallback) : GraphRequest.GraphJSONObjectCallback {

    override fun onCompleted(jsonObject: JSONObject?, response: GraphResponse?) {
        with(callback.activity) { displayUserInfo(jsonObject!!) }
    }
}
