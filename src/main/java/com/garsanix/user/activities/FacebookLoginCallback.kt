/*
 * Handles the outcome of a Facebook login. On success it requests the user's profile with the new
 * access token, and the reply reaches the activity through FacebookGraphCallback; cancel and error
 * only log.
 */
package com.garsanix.user.activities

import android.os.Bundle
import android.util.Log

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult

class FacebookLoginCallback(val activity: LoginActivity) : FacebookCallback<LoginResult> {

    override fun onSuccess(loginResult: LoginResult) {
        Log.e("fb", "success")

        val request = GraphRequest.newMeRequest(loginResult.accessToken, FacebookGraphCallback(this))
        val parameters = Bundle()
        // Requests the id, both names, the email and a 600 by 600 picture in a single call.
        parameters.putString("fields", "id,first_name,last_name,email,picture.width(600).height(600)")
        request.parameters = parameters
        request.executeAsync()
    }

    override fun onCancel() {
        Log.e("fb", "cancel")
    }

    override fun onError(exception: FacebookException) {
        exception.printStackTrace()
        Log.e("facebook_error", Unit.toString())
    }
}
