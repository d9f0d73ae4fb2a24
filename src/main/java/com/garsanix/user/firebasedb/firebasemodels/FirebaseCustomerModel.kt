package com.garsanix.user.firebasedb.firebasemodels

/**
 * A user's entry under USERSDETAILS (customers and providers alike); isOnline is 1 or 0.
 */
data class FirebaseCustomerModel(
    var name : String? = "",
    var imageUrl : String? = "",
    var isOnline : Int = 0,
)
