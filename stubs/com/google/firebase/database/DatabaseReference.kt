/*
 * Stand-in for Firebase's DatabaseReference: reads and writes a node of the in-memory tree.
 * Writes take effect at once; their Task and completion listener finish on the main thread.
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class DatabaseReference internal constructor(path: List<String>) : Query(path, null) {

    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(path + pathString.split('/').filter { it.isNotEmpty() })

    /** A child with a new unique key that sorts after every key pushed before it. */
    fun push(): DatabaseReference = child(Repo.pushId())

    fun setValue(value: Any?): Task<Void> {
        Repo.set(path, value)
        val source = TaskCompletionSource<Void>()
        // Complete on return, unlike Firebase, which completes it after the server confirms.
        source.setResult(null)
        return source.task
    }

    fun setValue(value: Any?, listener: CompletionListener?) {
        Repo.set(path, value)
        Repo.post { listener?.onComplete(null, this) }
    }

    fun runTransaction(handler: Transaction.Handler) = Repo.transaction(this, handler)

    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }
}
