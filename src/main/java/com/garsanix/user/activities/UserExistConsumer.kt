/*
 * Handles the reply of the user-existence check made during social sign-in. A 200 status closes
 * the progress dialog. An existing user is then signed in through the provider named by
 * signUpType, while a new user gets a SocialLoginDialog whose button leads back to the activity
 * through SocialLoginClickListener. Any other status shows the server message, and a null reply is
 * ignored.
 */
package com.garsanix.user.activities

import com.garsanix.user.GarsanixApplication
import com.garsanix.user.customDialogs.SocialLoginDialog
import com.garsanix.user.models.GetIsUserExist
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.functions.Consumer

class UserExistConsumer(
        val activity: LoginActivity,
        val signUpType: String,
        val signUpId: String,
        val googleID: String,
        val email: String,
        val firstName: String,
        val lastName: String,
        val profileImage: String,
        val photoURL: String
) : Consumer<GetIsUserExist> {

    override fun accept(getIsUserExist: GetIsUserExist?) {
        if (getIsUserExist != null) {
            if (getIsUserExist.status == 200) {
                GarsanixUtils.dismissProgressDialog()
                if (getIsUserExist.data.isuserexist) {
                    // Only "facebook" and "google" are acted on; any other type does nothing
                    // further.
                    if (signUpType == "facebook") {
                        // The full name is the two parts joined with no space, so "Ann" and "Lee"
                        // give "AnnLee".
                        activity.callSignInWithFaceBook(getIsUserExist.data.email, signUpId, getIsUserExist.data.first_name + getIsUserExist.data.last_name, "", "")
                    }
                    if (signUpType == "google") {
                        // The token is saved to shared preferences before the Google sign-in call
                        // runs.
                        GarsanixApplication.pref.edit().putString("GOOGLE_ACCESS_TOKEN", getIsUserExist.data.access_token).apply()
                        activity.callSignInWithGoogle(getIsUserExist.data.first_name, getIsUserExist.data.last_name, getIsUserExist.data.email, googleID, getIsUserExist.data.profile_image)
                    }
                } else {
                    // New user: ask for the missing contact details first
                    activity.socialDialog = SocialLoginDialog(activity, activity, email)
                    activity.socialDialog.showDialog()
                    activity.socialDialog.setOnItemClick(SocialLoginClickListener(this))
                }
            } else {
                GarsanixUtils.dismissProgressDialog()
                GarsanixUtils.showSnackBar(getIsUserExist.message, activity)
            }
        }
    }
}
