/*
 * A user's latitude and longitude; defaults on both fields give Kotlin a no-argument constructor.
 */
package com.garsanix.user.firebasedb.firebasemodels

data class FirebaseUserModel(
    var latitude : Double = 0.0,
    var longitude : Double = 0.0,
)
