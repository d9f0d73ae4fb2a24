/*
 * Timing record for a request in Realtime Database; three timestamps default to
 * ServerValue.TIMESTAMP, which the server replaces with its own clock on write.
 */
package com.garsanix.user.firebasedb.firebasemodels

import com.google.firebase.database.ServerValue

data class FirebaseRequestModel(
    var current_timestamp : Any = ServerValue.TIMESTAMP,
    var start_time : Any = ServerValue.TIMESTAMP,
    var resume_time : Any = ServerValue.TIMESTAMP,
    var stop_time : Long = 0,
    var total_time : Long = 0,
    var status : Int = 0,
)
