// Stand-in for Cloud Firestore (com.google.firebase.firestore): a small in-memory document store
// with collections, sub-collections, equality/in queries, updates and snapshot listeners.
// Every call completes its task at once, and listeners are called on the writing thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import java.util.Date
import kotlin.random.Random

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class DocumentSnapshot internal constructor(internal val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    /** The document's fields, or null when it does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    /** The field at a dotted path, read as a String. */
    fun getString(field: String): String? = fieldAt(fields, field) as String?

    /** The document as a [valueType] made by its no-argument constructor, fields set by name; null when missing. */
    fun <T> toObject(valueType: Class<T>): T? {
        val doc = fields ?: return null
        // Sets the stored values into declared fields by reflection with no conversion, so a whole
        // number, kept as Long, set into an Int field throws IllegalArgumentException; the real
        // mapper converts numeric types and goes through setters and public fields.
        val obj = valueType.getDeclaredConstructor().newInstance()
        valueType.declaredFields.filter { it.name in doc }.forEach { it.isAccessible = true; it.set(obj, doc[it.name]) }
        return obj
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean>
) {
    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = encode(value)
        return Query(firestore, collectionPath, filters + { doc -> hasField(doc, field) && sameValue(fieldAt(doc, field), wanted) })
    }

    fun whereIn(field: String, values: List<Any?>): Query {
        // Accepts any number of values, and an empty list simply matches nothing, where the real
        // whereIn rejects an empty list and caps how many values it takes.
        val wanted = values.map(::encode)
        return Query(firestore, collectionPath, filters + { doc -> hasField(doc, field) && wanted.any { sameValue(fieldAt(doc, field), it) } })
    }

    /**
     * Answers from memory in a task that is already complete, where the real get() completes
     * asynchronously and may read from the server or the cache.
     */
    fun get(): Task<QuerySnapshot> = Task.forResult(firestore.run(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = firestore.listen(this, listener)

    internal fun matches(fields: Map<String, Any?>) = filters.all { it(fields) }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList()) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")

    /** Adds a document with a new random id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document((1..20).map { ID_CHARS[Random.nextInt(ID_CHARS.length)] }.joinToString(""))
        firestore.write(ref.path) { encodeMap(data) }
        return Task.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Task.forResult(DocumentSnapshot(this, firestore.read(path)))

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.write(path) { encodeMap(data) }
        return done()
    }

    /** Sets one field (a dotted path reaches into nested maps); fails if the document does not exist. */
    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void> {
        val written = firestore.write(path) { old ->
            old?.let { encodeMap(it).also { doc -> data.forEach { (field, value) -> putField(doc, field, encode(value)) } } }
        }
        if (!written) {
            return Task.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
        }
        return done()
    }

    @Suppress("UNCHECKED_CAST")
    private fun done(): Task<Void> = Task.forResult(null as Void?) as Task<Void>
}

class FirebaseFirestore private constructor() {
    private class Listener(val query: Query, val callback: EventListener<QuerySnapshot>) {
        var last: List<Pair<String, Map<String, Any?>>>? = null
    }

    private val documents = sortedMapOf<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Listener>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path]?.let(::encodeMap) }

    /** Replaces the document at path with change(old); a null result leaves it unchanged. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Boolean {
        synchronized(this) {
            val new = change(documents[path]) ?: return false
            documents[path] = new
        }
        notifyListeners()
        return true
    }

    internal fun run(query: Query): QuerySnapshot = synchronized(this) {
        QuerySnapshot(matching(query).map { (path, fields) -> DocumentSnapshot(DocumentReference(this, path), encodeMap(fields)) })
    }

    internal fun listen(query: Query, callback: EventListener<QuerySnapshot>): ListenerRegistration {
        val listener = Listener(query, callback)
        synchronized(this) { listeners.add(listener) }
        notifyListeners()
        return ListenerRegistration { synchronized(this) { listeners.remove(listener) } }
    }

    // Calls each listener whose query result differs from what it last received.
    private fun notifyListeners() {
        val due = synchronized(this) {
            listeners.mapNotNull { l ->
                val now = matching(l.query).map { (path, fields) -> path to fields }
                if (now == l.last) null else { l.last = now; l to run(l.query) }
            }
        }
        due.forEach { (l, snapshot) -> if (synchronized(this) { l in listeners }) l.callback.onEvent(snapshot, null) }
    }

    private fun matching(query: Query) = documents.entries.filter { (path, fields) ->
        path.substringBeforeLast('/') == query.collectionPath && query.matches(fields)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

// Values are kept as Firestore keeps them: whole numbers as Long, decimals as Double, dates as
// Timestamp, nested maps and lists copied.
private fun encode(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k as String] = encode(v) } }
    is List<*> -> value.map(::encode)
    else -> value
}

@Suppress("UNCHECKED_CAST")
private fun encodeMap(map: Map<String, Any?>) = encode(map) as LinkedHashMap<String, Any?>

private fun sameValue(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

private fun parentOf(doc: Map<String, Any?>?, field: String): Map<*, *>? =
    field.split('.').dropLast(1).fold(doc as Map<*, *>?) { m, key -> m?.get(key) as? Map<*, *> }

private fun fieldAt(doc: Map<String, Any?>?, field: String): Any? = parentOf(doc, field)?.get(field.substringAfterLast('.'))

private fun hasField(doc: Map<String, Any?>, field: String) = parentOf(doc, field)?.containsKey(field.substringAfterLast('.')) == true

@Suppress("UNCHECKED_CAST")
private fun putField(doc: MutableMap<String, Any?>, field: String, value: Any?) {
    val keys = field.split('.')
    val parent = keys.dropLast(1).fold(doc) { m, key ->
        (m[key] as? MutableMap<String, Any?>) ?: LinkedHashMap<String, Any?>().also { m[key] = it }
    }
    parent[keys.last()] = value
}
