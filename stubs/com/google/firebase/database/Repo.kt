/*
 * The in-memory tree behind the Firebase database stand-in, shared by every reference in the
 * process. Nodes are never changed in place: a write builds new maps along its path, so a
 * snapshot taken earlier stays as it was. After each write every listener whose data changed is
 * told, on the main thread, in the order of the writes.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.Random

internal object Repo {

    private class Registration(val path: List<String>, val orderBy: String?, val listener: Any, val once: Boolean) {
        var last: Any? = null
        @Volatile var active = true
    }

    private var root: Any? = null
    private val registrations = ArrayList<Registration>()

    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    @Synchronized
    fun listen(query: Query, listener: Any, once: Boolean) {
        val registration = Registration(query.path, query.orderBy, listener, once)
        if (!once) registrations.add(registration)
        raise(registration, null, valueAt(query.path), true)
    }

    @Synchronized
    fun unlisten(query: Query, listener: Any) {
        registrations.removeAll { registration ->
            val matches = registration.listener === listener && registration.path == query.path &&
                    (query.orderBy == null || query.orderBy == registration.orderBy)
            if (matches) registration.active = false
            matches
        }
    }

    @Synchronized
    fun set(path: List<String>, value: Any?) {
        root = put(root, path, 0, Values.toTree(value, System.currentTimeMillis()))
        for (registration in registrations) {
            val depth = minOf(path.size, registration.path.size)
            if (path.subList(0, depth) == registration.path.subList(0, depth)) {
                raise(registration, registration.last, valueAt(registration.path), false)
            }
        }
    }

    @Synchronized
    fun transaction(ref: DatabaseReference, handler: Transaction.Handler) {
        // The handler runs exactly once against the current node, and onComplete always reports
        // committed as true. Firebase may call doTransaction several times, first with a locally
        // cached value that can be null, and it retries when the data changes underneath. It also
        // reports committed as false when the handler aborts.
        val result = handler.doTransaction(MutableData(valueAt(ref.path)))
        set(ref.path, result.data.tree)
        val snapshot = DataSnapshot(ref.path, valueAt(ref.path))
        post { handler.onComplete(null, true, snapshot) }
    }

    private fun valueAt(path: List<String>): Any? = path.fold(root) { node, key -> Values.childOf(node, key) }

    private fun put(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
        if (index == path.size) return value
        @Suppress("UNCHECKED_CAST")
        val map = HashMap((node as? Map<String, Any>) ?: emptyMap())
        val child = put(map[path[index]], path, index + 1, value)
        if (child == null) map.remove(path[index]) else map[path[index]] = child
        return if (map.isEmpty()) null else map
    }

    /** Queues the events that take a registration from [old] to [new]. */
    private fun raise(registration: Registration, old: Any?, new: Any?, initial: Boolean) {
        registration.last = new
        val path = registration.path
        val listener = registration.listener
        if (listener is ValueEventListener) {
            // A value listener is told again only when its node's value really differs. This is
            // the same as Firebase, which gives no event for a write that leaves the data
            // unchanged.
            if (!initial && old == new) return
            val snapshot = DataSnapshot(path, new, registration.orderBy)
            post {
                if (registration.active) {
                    if (registration.once) registration.active = false
                    listener.onDataChange(snapshot)
                }
            }
        } else if (listener is ChildEventListener) {
            val events = ArrayList<() -> Unit>()
            val oldKeys = Values.sortedKeys(old, registration.orderBy)
            val newKeys = Values.sortedKeys(new, registration.orderBy)
            for (key in oldKeys) {
                if (key !in newKeys) {
                    val snapshot = DataSnapshot(path + key, Values.childOf(old, key))
                    events.add { listener.onChildRemoved(snapshot) }
                }
            }
            newKeys.forEachIndexed { i, key ->
                val previous = newKeys.getOrNull(i - 1)
                val before = Values.childOf(old, key)
                val after = Values.childOf(new, key)
                val snapshot = DataSnapshot(path + key, after)
                if (before == null) events.add { listener.onChildAdded(snapshot, previous) }
                else if (before != after) events.add { listener.onChildChanged(snapshot, previous) }
            }
            if (events.isNotEmpty()) post { for (event in events) if (registration.active) event() }
        }
    }

    // Push keys: 8 characters of the time in ms, then 12 random ones, counted up within one ms.
    private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private val random = Random()
    private var lastPushTime = 0L
    private val lastRandom = IntArray(12)

    @Synchronized
    fun pushId(): String {
        var now = System.currentTimeMillis()
        val sameTime = now == lastPushTime
        lastPushTime = now
        val id = StringBuilder()
        repeat(8) {
            id.insert(0, PUSH_CHARS[(now % 64).toInt()])
            now /= 64
        }
        if (!sameTime) {
            for (i in 0 until 12) lastRandom[i] = random.nextInt(64)
        } else {
            var i = 11
            while (lastRandom[i] == 63) lastRandom[i--] = 0
            lastRandom[i]++
        }
        for (i in 0 until 12) id.append(PUSH_CHARS[lastRandom[i]])
        return id.toString()
    }
}
