/*
 * Stand-in for Firebase's DataSnapshot: an immutable copy of a node of the in-memory tree.
 * Values come out as Firebase gives them (Map, List, Long, Double, Boolean, String);
 * getValue(Class) fills a model class through its setters and fields, as Firebase does.
 */
package com.google.firebase.database

class DataSnapshot internal constructor(
    private val path: List<String>,
    private val tree: Any?,
    private val orderBy: String? = null
) {

    val key: String?
        get() = path.lastOrNull()

    val value: Any?
        get() = Values.toPublic(tree)

    val childrenCount: Long
        get() = (tree as? Map<*, *>)?.size?.toLong() ?: 0

    val children: Iterable<DataSnapshot>
        get() = Values.sortedKeys(tree, orderBy).map { DataSnapshot(path + it, Values.childOf(tree, it)) }

    fun exists(): Boolean = tree != null

    fun child(path: String): DataSnapshot {
        val parts = path.split('/').filter { it.isNotEmpty() }
        return DataSnapshot(this.path + parts, parts.fold(tree) { node, key -> Values.childOf(node, key) })
    }

    fun hasChild(path: String): Boolean = child(path).exists()

    fun <T> getValue(valueType: Class<T>): T? = Values.fromTree(tree, valueType)

    override fun toString(): String = "DataSnapshot { key = $key, value = $value }"
}
