package com.garsanix.user.firebasedb.firebasemodels

/**
 * The last message of a chat under RECENTCHAT; name, imageUrl and providerId are filled in by the
 * chat list from the provider's details.
 */
data class FirebaseRecentChatModel(
    var message : String? = null,
    var type : Int = 0,
    var receiverId : Int = 0,
    var senderId : Int = 0,
    var timestamp : Any? = null,
    var unreadCount : Int = 0,
    var name : String? = null,
    var imageUrl : String? = null,
    var providerId : Int = 0,
)
