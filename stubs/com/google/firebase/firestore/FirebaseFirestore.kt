// Small working replacement for Cloud Firestore: an in-memory document database for the process, with its references.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    // document path ("Movies/12", "MyList/MyList/<uid>/m12") -> its fields, kept in path order
    private val documents = TreeMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path] }

    internal fun write(path: String, fields: Map<String, Any?>) = synchronized(documents) { documents[path] = fields }

    internal fun remove(path: String) = synchronized(documents) { documents.remove(path) }

    internal fun update(path: String, field: String, value: Any?): Boolean = synchronized(documents) {
        val fields = documents[path] ?: return false
        // A dotted field name is stored here as one key, while the SDK's update reads "a.b" as
        // field b nested in map a.
        documents[path] = fields + (field to normalize(value))
        true
    }

    internal fun documentsOf(collectionPath: String): List<QueryDocumentSnapshot> = synchronized(documents) {
        documents.filterKeys { it.startsWith("$collectionPath/") && it.indexOf('/', collectionPath.length + 1) < 0 }
            .map { (path, fields) -> QueryDocumentSnapshot(path.substringAfterLast('/'), fields) }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")

    fun document() = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> =
        Task<DocumentSnapshot>().apply { setResult(DocumentSnapshot(path.substringAfterLast('/'), db.read(path))) }

    /** Replaces the document with [data]: a map of fields, or a model object whose fields are stored by name. */
    fun set(data: Any): Task<Void> {
        db.write(path, toFields(data))
        return Task<Void>().apply { setResult(null) }
    }

    fun update(field: String, value: Any?): Task<Void> = Task<Void>().apply {
        // A missing document fails here with a plain Exception; the SDK fails with a
        // FirebaseFirestoreException whose code is NOT_FOUND.
        if (db.update(path, field, value)) setResult(null) else setException(Exception("NOT_FOUND: No document to update: $path"))
    }

    fun delete(): Task<Void> {
        db.remove(path)
        return Task<Void>().apply { setResult(null) }
    }
}
