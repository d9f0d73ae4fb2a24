/*
 * Stand-in for Firebase's Query: a path of the in-memory tree, optionally ordered by a child.
 * Listeners get the current data when added, then every change under the path, on the main thread.
 */
package com.google.firebase.database

open class Query internal constructor(internal val path: List<String>, internal val orderBy: String?) {

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Repo.listen(this, listener, false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        Repo.listen(this, listener, true)
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        Repo.listen(this, listener, false)
        return listener
    }

    /** As in Firebase, removing from the plain reference also removes it from its ordered queries. */
    fun removeEventListener(listener: ValueEventListener) = Repo.unlisten(this, listener)

    fun removeEventListener(listener: ChildEventListener) = Repo.unlisten(this, listener)

    fun orderByChild(path: String): Query = Query(this.path, path)
}
