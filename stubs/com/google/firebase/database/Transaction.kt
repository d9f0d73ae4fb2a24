/*
 * Stand-in for Firebase's Transaction: the handler runs once against the current node, and its
 * result is written as one change; onComplete follows on the main thread.
 */
package com.google.firebase.database

class Transaction private constructor() {

    interface Handler {
        fun doTransaction(currentData: MutableData): Result

        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    class Result internal constructor(internal val data: MutableData)

    companion object {
        /**
         * No abort() here, unlike Firebase.
         */
        @JvmStatic
        fun success(resultData: MutableData): Result = Result(resultData)
    }
}
