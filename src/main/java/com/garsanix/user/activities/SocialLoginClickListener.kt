/*
 * Relays the social login dialog's actions to the login activity, reached through the
 * UserExistConsumer that created this listener.
 */
package com.garsanix.user.activities

import android.content.Intent
import android.util.Log

import com.garsanix.user.customDialogs.SocialLoginDialog

class SocialLoginClickListener(private val consumer: UserExistConsumer) : SocialLoginDialog.OnItemClick {

    /**
     * Stores the entered details on the activity, then repeats the existence check by phone. It
     * uses the sign-up data kept by the consumer plus the email typed in the dialog.
     */
    override fun buttonClick(email: String, countryCode: String, phoneNo: String) {
        consumer.activity.socialEmail = email
        consumer.activity.socialCountryCode = countryCode
        consumer.activity.socialPhoneNo = phoneNo
        Log.d("socialEmail", consumer.activity.socialEmail)
        Log.d("socialCountryCode", consumer.activity.socialCountryCode)
        Log.d("socialPhoneNo", consumer.activity.socialPhoneNo)
        consumer.activity.callIsUserExistForPhone(consumer.signUpType, consumer.signUpId, consumer.firstName, consumer.lastName, consumer.profileImage, email, consumer.googleID, consumer.photoURL)
    }

    override fun countryClick() {
        consumer.activity.startActivityForResult(Intent(consumer.activity.applicationContext, CountryCodeActivity::class.java), consumer.activity.successGetCountryCode)
    }
}
