// Small working replacement for Firestore snapshots: what a read found, mapped onto model classes by field name.
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date

open class DocumentSnapshot internal constructor(internal val id: String, internal val data: Map<String, Any?>?) {
    fun exists() = data != null

    operator fun get(field: String): Any? = data?.get(field)

    open fun <T> toObject(valueType: Class<T>): T? = data?.let { toModel(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(id: String, fields: Map<String, Any?>) : DocumentSnapshot(id, fields) {
    override fun <T> toObject(valueType: Class<T>): T = toModel(data!!, valueType)
}

class QuerySnapshot internal constructor(private val found: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = found

    // the app reads both `isEmpty` and `isEmpty()`
    @get:JvmName("isEmptyProperty")
    val isEmpty: Boolean get() = found.isEmpty()

    fun isEmpty() = found.isEmpty()

    fun size() = found.size

    override fun iterator() = found.iterator()

    fun <T> toObjects(clazz: Class<T>): List<T> = found.map { it.toObject(clazz) }
}

/** Stored form of a value: whole numbers as Long, decimals as Double, lists and maps copied, model objects as maps. */
internal fun normalize(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is Date -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Collection<*> -> value.map(::normalize)
    else -> toFields(value)
}

/** The fields of a document written from a map or from a model object (its instance fields, by name). */
internal fun toFields(data: Any): Map<String, Any?> =
    if (data is Map<*, *>) data.entries.associate { (key, value) -> key.toString() to normalize(value) }
    else fieldsOf(data.javaClass).associate { it.name to normalize(it.get(data)) }

/** A new [type] made with its no-argument constructor, each stored field set on the model field of the same name. */
internal fun <T> toModel(fields: Map<String, Any?>, type: Class<T>): T {
    val model = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    val byName = fieldsOf(type).associateBy { it.name }
    for ((name, value) in fields) {
        val field = byName[name] ?: continue // a stored field without a model field is left out
        if (value == null && field.type.isPrimitive) continue
        field.set(model, convert(value, field.type))
    }
    return model
}

private fun fieldsOf(type: Class<*>): List<Field> =
    generateSequence<Class<*>>(type) { it.superclass }.takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()

private fun convert(value: Any?, type: Class<*>): Any? = when {
    value is Number -> when (type) {
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> value.toInt()
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> value.toLong()
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> value.toDouble()
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> value.toFloat()
        else -> value
    }
    value is Collection<*> && type.isAssignableFrom(ArrayList::class.java) -> ArrayList(value)
    else -> value
}
