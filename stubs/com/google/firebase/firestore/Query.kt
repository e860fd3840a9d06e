// Small working replacement for Firestore queries: filters, order, cursors and limit run over the in-memory documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.util.Date

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val spec: Spec = Spec()
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal data class Spec(
        val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
        val rangeField: String? = null,
        val orders: List<Pair<String, Direction>> = emptyList(),
        val after: DocumentSnapshot? = null,
        val start: List<Any?> = emptyList(),
        val end: List<Any?> = emptyList(),
        val limit: Int = Int.MAX_VALUE
    )

    private fun next(spec: Spec) = Query(db, path, spec)

    private fun where(range: String? = spec.rangeField, test: (Map<String, Any?>) -> Boolean) =
        next(spec.copy(filters = spec.filters + test, rangeField = range))

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = normalize(value)
        return where { it.containsKey(field) && same(it[field], wanted) }
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val wanted = normalize(value)
        return where { (it[field] as? List<*>)?.any { element -> same(element, wanted) } == true }
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query {
        val bound = normalize(value)
        return where(field) { it.containsKey(field) && rank(it[field]) == rank(bound) && compare(it[field], bound) >= 0 }
    }

    @JvmOverloads
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        next(spec.copy(orders = spec.orders + (field to direction)))

    /**
     * A limit of 0 or below is accepted here, while the SDK's limit throws
     * IllegalArgumentException; a limit of 0 then gives an empty result.
     */
    fun limit(limit: Long) = next(spec.copy(limit = minOf(limit, Int.MAX_VALUE.toLong()).toInt()))

    fun startAfter(snapshot: DocumentSnapshot) = next(spec.copy(after = snapshot))

    fun startAt(vararg fieldValues: Any) = next(spec.copy(start = fieldValues.map(::normalize)))

    fun endAt(vararg fieldValues: Any) = next(spec.copy(end = fieldValues.map(::normalize)))

    fun get(): Task<QuerySnapshot> {
        // without orderBy, an inequality filter orders by its field; ties go by document id, in the last order's direction
        val orders = spec.orders.ifEmpty { listOfNotNull(spec.rangeField?.let { it to Direction.ASCENDING }) }
        val idDirection = orders.lastOrNull()?.second ?: Direction.ASCENDING
        fun directed(c: Int, direction: Direction) = if (direction == Direction.DESCENDING) -c else c
        fun toBound(fields: Map<String, Any?>, bound: List<Any?>): Int {
            for ((i, value) in bound.withIndex()) {
                val c = compare(fields[orders[i].first], value)
                if (c != 0) return directed(c, orders[i].second)
            }
            return 0
        }
        val inOrder = Comparator<DocumentSnapshot> { a, b ->
            toBound(a.data!!, orders.map { b.data!![it.first] }).takeIf { it != 0 } ?: directed(a.id.compareTo(b.id), idDirection)
        }
        var found = db.documentsOf(path)
            .filter { doc -> orders.all { doc.data!!.containsKey(it.first) } && spec.filters.all { it(doc.data!!) } }
            .sortedWith(inOrder)
        spec.after?.let { cursor -> found = found.filter { inOrder.compare(it, cursor) > 0 } }
        if (spec.start.isNotEmpty()) found = found.filter { toBound(it.data!!, spec.start) >= 0 }
        if (spec.end.isNotEmpty()) found = found.filter { toBound(it.data!!, spec.end) <= 0 }
        return Task<QuerySnapshot>().apply { setResult(QuerySnapshot(found.take(spec.limit))) }
    }

    private companion object {
        // values of different kinds order by kind, as in Firestore: null, booleans, numbers, dates, strings, others
        fun rank(value: Any?) = when (value) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Date -> 3
            is String -> 4
            else -> 5
        }

        /**
         * Values of rank 5, such as lists and maps, compare as equal here, so their order falls
         * back to document id; Firestore orders arrays and maps by their contents and puts arrays
         * before maps.
         */
        fun compare(a: Any?, b: Any?): Int {
            if (rank(a) != rank(b)) return rank(a).compareTo(rank(b))
            // A Double NaN sorts above every other number here, through Double.compareTo, while
            // Firestore sorts NaN below all other numbers.
            return when (a) {
                is Boolean -> a.compareTo(b as Boolean)
                is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is Date -> a.compareTo(b as Date)
                is String -> a.compareTo(b as String)
                else -> 0
            }
        }

        fun same(a: Any?, b: Any?) = if (a is Number && b is Number) compare(a, b) == 0 else a == b
    }
}
