/*
 * How the Firebase database stand-in turns values into tree nodes and back, as Firebase does:
 * whole numbers become Long, other numbers Double, lists and objects become maps, nulls and empty
 * maps are no node at all, ServerValue.TIMESTAMP becomes the write time. An object's properties
 * are its public getters (getX and isX give "x") and public fields; reading sets each through its
 * setter, else its field of that name, and keys that match no property, or are missing, leave the
 * default.
 */
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal object Values {

    fun toTree(value: Any?, now: Long): Any? = when (value) {
        null -> null
        is String, is Boolean -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Number -> value.toDouble().let { if (it == Math.rint(it) && Math.abs(it) < 1e15) it.toLong() else it }
        is Char, is Enum<*> -> value.toString()
        is Map<*, *> ->
            if (value.size == 1 && value[".sv"] == "timestamp") now
            else nonEmpty(value.entries.associate { it.key.toString() to toTree(it.value, now) })
        is Collection<*> -> nonEmpty(value.withIndex().associate { it.index.toString() to toTree(it.value, now) })
        is Array<*> -> toTree(value.asList(), now)
        else -> {
            // Annotations such as @Exclude and @PropertyName are not read here, unlike Firebase.
            val getters = getters(value.javaClass)
            nonEmpty(getters.mapValues { toTree(it.value.invoke(value), now) } +
                publicFields(value.javaClass).filterKeys { it !in getters }.mapValues { toTree(it.value.get(value), now) })
        }
    }

    private fun nonEmpty(map: Map<String, Any?>): Map<String, Any>? {
        val result = HashMap<String, Any>()
        for ((key, node) in map) if (node != null) result[key] = node
        return if (result.isEmpty()) null else result
    }

    /** A bean method's property name: the prefix dropped and its leading capitals lowered. */
    private fun propertyName(method: Method): String {
        val name = method.name.removePrefix(if (method.name.startsWith("is")) "is" else method.name.take(3))
        val capitals = name.takeWhile { it.isUpperCase() }
        return capitals.lowercase() + name.substring(capitals.length)
    }

    private fun instanceMethods(type: Class<*>, vararg prefixes: String) = type.methods.filter { m ->
        prefixes.any { m.name.startsWith(it) } && m.declaringClass != Any::class.java && !Modifier.isStatic(m.modifiers)
    }.onEach { it.isAccessible = true }

    private fun getters(type: Class<*>): Map<String, Method> = instanceMethods(type, "get", "is")
        .filter { it.parameterCount == 0 && it.returnType != Void.TYPE }.associateBy { propertyName(it) }

    private fun publicFields(type: Class<*>): Map<String, Field> =
        type.fields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }.associateBy { it.name }

    fun childOf(node: Any?, key: String): Any? = (node as? Map<*, *>)?.get(key)

    /** A copy of a node for the app: maps with keys 0..n-1 (mostly filled) come out as lists. */
    fun toPublic(node: Any?): Any? {
        if (node !is Map<*, *>) return node
        val indices = node.keys.map { it.toString().toIntOrNull() ?: -1 }
        if (indices.all { it >= 0 } && indices.maxOrNull()!! < 2 * node.size) {
            val list = ArrayList<Any?>()
            for (i in 0..indices.maxOrNull()!!) list.add(toPublic(node[i.toString()]))
            return list
        }
        return node.entries.associateTo(HashMap<String, Any?>()) { it.key.toString() to toPublic(it.value) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> fromTree(node: Any?, type: Class<T>): T? = convert(node, type) as T?

    private fun convert(node: Any?, type: Class<*>): Any? {
        if (node == null) return null
        return when (type.kotlin.javaObjectType) {
            // Lists and maps keep their raw values; Firebase also converts their elements to the
            // declared generic type.
            Any::class.java, Map::class.java, List::class.java, Collection::class.java -> toPublic(node)
            // Any node becomes text here (5 gives "5"), whereas Firebase throws when the node is
            // not a string.
            String::class.java -> node.toString()
            Long::class.javaObjectType -> (node as Number).toLong()
            Int::class.javaObjectType -> (node as Number).toInt()
            Double::class.javaObjectType -> (node as Number).toDouble()
            Float::class.javaObjectType -> (node as Number).toFloat()
            Short::class.javaObjectType -> (node as Number).toShort()
            Byte::class.javaObjectType -> (node as Number).toByte()
            Boolean::class.javaObjectType -> node as Boolean
            else -> {
                val map = node as Map<*, *>
                val constructor = type.getDeclaredConstructor()
                constructor.isAccessible = true
                val instance = constructor.newInstance()
                // Only properties with a getter or a public field are filled; Firebase also fills
                // a property that has just a setter.
                val properties = getters(type).keys + publicFields(type).keys
                val setters = instanceMethods(type, "set").filter { it.parameterCount == 1 }.associateBy { propertyName(it) }
                val fields = generateSequence(type) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }.associateBy { it.name }
                for (name in properties) {
                    val setter = setters[name]
                    val field = fields[name]
                    val propertyValue = convert(map[name], setter?.parameterTypes?.get(0) ?: field?.type ?: continue)
                    if (propertyValue == null) continue
                    if (setter != null) setter.invoke(instance, propertyValue) else field!!.set(instance, propertyValue)
                }
                instance
            }
        }
    }

    /** Child keys in Firebase order: by [orderBy]'s value when given, then by key (integers first). */
    fun sortedKeys(node: Any?, orderBy: String?): List<String> {
        val map = node as? Map<*, *> ?: return emptyList()
        val byKey = Comparator<String> { a, b ->
            val ia = a.toIntOrNull()
            val ib = b.toIntOrNull()
            when {
                ia != null && ib != null -> ia.compareTo(ib)
                ia != null -> -1
                ib != null -> 1
                else -> a.compareTo(b)
            }
        }
        val keys = map.keys.map { it.toString() }
        if (orderBy == null) return keys.sortedWith(byKey)
        val valueOf = { key: String -> orderBy.split('/').fold(map[key]) { n, k -> childOf(n, k) } }
        return keys.sortedWith(Comparator<String> { a, b -> compareValues(valueOf(a), valueOf(b)) }.then(byKey))
    }

    // null, false, true, numbers, strings, then objects
    private fun compareValues(a: Any?, b: Any?): Int {
        fun rank(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
        val byRank = rank(a).compareTo(rank(b))
        if (byRank != 0) return byRank
        return when (a) {
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is String -> a.compareTo(b as String)
            else -> 0
        }
    }
}
