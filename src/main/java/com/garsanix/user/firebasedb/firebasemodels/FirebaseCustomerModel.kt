package com.garsanix.user.firebasedb.firebasemodels

/**
 * A user's entry under USERSDETAILS (customers and providers alike); isOnline is 1 or 0, stored
 * under that name, the key that FirebaseHelper.setOnlineStatus writes and ChatFragment reads.
 */
data class FirebaseCustomerModel(
    var name : String? = "",
    var imageUrl : String? = "",
    @get:JvmName("getIsOnline") @set:JvmName("setIsOnline") var isOnline : Int = 0,
)
