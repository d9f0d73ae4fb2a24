/*
 * Stand-in for Firebase's MutableData: the node a transaction reads and replaces.
 */
package com.google.firebase.database

class MutableData internal constructor(internal var tree: Any?) {

    var value: Any?
        get() = Values.toPublic(tree)
        set(value) {
            tree = Values.toTree(value, System.currentTimeMillis())
        }

    fun <T> getValue(valueType: Class<T>): T? = Values.fromTree(tree, valueType)
}
