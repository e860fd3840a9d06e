// Small working replacement for the Algolia v3 search client: in-memory indexes, one per app id and index name.
package com.algolia.search.saas

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

class AlgoliaException(message: String) : Exception(message)

fun interface CompletionHandler {
    fun requestCompleted(content: JSONObject?, error: AlgoliaException?)
}

class Client(private val appId: String, @Suppress("UNUSED_PARAMETER") apiKey: String) {
    fun getIndex(name: String): Index = synchronized(indexes) { indexes.getOrPut("$appId/$name") { Index() } }

    private companion object {
        val indexes = HashMap<String, Index>()
    }
}

class Query(val query: CharSequence?) {
    var attributesToRetrieve: List<String>? = null
        private set
    var hitsPerPage: Int = 20
        private set

    fun setAttributesToRetrieve(vararg attributes: String): Query = apply { attributesToRetrieve = attributes.toList() }

    fun setHitsPerPage(count: Int): Query = apply { hitsPerPage = count }
}

class Index internal constructor() {
    private val records = LinkedHashMap<String, JSONObject>()

    /** Puts in (or replaces) a copy of [record], at once; the record must carry an "objectID". */
    fun addObject(record: JSONObject) {
        val id = record.optString("objectID")
        if (id.isEmpty()) throw AlgoliaException("objectID is missing")
        synchronized(records) { records[id] = JSONObject(record.toString()) }
    }

    /** Matches the text, ignoring case, in the records' string attributes; [handler] gets {"hits", "nbHits"} on the main thread. */
    fun searchAsync(query: Query, handler: CompletionHandler) {
        val text = query.query?.toString()?.trim().orEmpty()
        val found = synchronized(records) {
            records.values.filter { record ->
                text.isEmpty() || record.keys().asSequence().any { key ->
                    key != "objectID" && (record.opt(key) as? String)?.contains(text, ignoreCase = true) == true
                }
            }
        }
        val hits = JSONArray()
        for (record in found.take(query.hitsPerPage)) {
            val wanted = query.attributesToRetrieve ?: record.keys().asSequence().toList()
            val hit = JSONObject().put("objectID", record.getString("objectID"))
            for (key in wanted) if (record.has(key)) hit.put(key, record.get(key))
            hits.put(hit)
        }
        val content = JSONObject().put("hits", hits).put("nbHits", found.size)
        Handler(Looper.getMainLooper()).post { handler.requestCompleted(content, null) }
    }
}
