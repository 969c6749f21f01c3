/*
 * Stand-in for Cloud Firestore, whose client and backend can't be had here (see README.md).
 * Documents live in memory for the life of the process; queries filter, order and limit them for real,
 * and snapshot listeners hear the current result at once and again after every write to their collection.
 * Only the members the app calls are here.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {

    /** Collection path -> document id -> fields. */
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val listeners = CopyOnWriteArrayList<Pair<Query, EventListener<QuerySnapshot>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch(this)

    /** Applies the writes (null fields delete the document), then tells the listeners of the touched collections. */
    @Synchronized
    internal fun commit(writes: List<Pair<DocumentReference, Map<String, Any?>?>>): Task<Void> {
        for ((ref, fields) in writes) {
            val docs = collections.getOrPut(ref.parentPath) { LinkedHashMap() }
            if (fields == null) docs.remove(ref.id) else docs[ref.id] = HashMap(fields)
        }
        val touched = writes.map { it.first.parentPath }.toSet()
        // Listeners hear the new result synchronously on the writing thread, inside the lock,
        // before the write's Task is returned, whereas Firestore delivers snapshot events
        // asynchronously, on the main thread by default.
        listeners.filter { it.first.path in touched }.forEach { (query, listener) -> listener.onEvent(run(query), null) }
        return Tasks.forResult(null)
    }

    @Synchronized
    internal fun read(ref: DocumentReference): Map<String, Any?>? = collections[ref.parentPath]?.get(ref.id)

    @Synchronized
    internal fun run(query: Query): QuerySnapshot {
        val docs = collections[query.path].orEmpty().entries.filter { (_, fields) -> query.filters.all { it(fields) } }
        // Values of different kinds tie here and fall back to id order, whereas Firestore sorts
        // mixed types by a fixed order of types.
        val ordered = query.order?.let { (field, direction) ->
            val byField = Comparator<Map.Entry<String, Map<String, Any?>>> { a, b -> compareValues(a.value[field], b.value[field]) ?: 0 }
                .thenBy { it.key }
            docs.filter { it.value.containsKey(field) }.sortedWith(if (direction == Query.Direction.DESCENDING) byField.reversed() else byField)
        } ?: docs.sortedBy { it.key }
        val limited = query.limit?.let { ordered.take(it.toInt()) } ?: ordered
        return QuerySnapshot(limited.map { DocumentSnapshot(DocumentReference(this, query.path, it.key), it.value) })
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val entry = query to listener
        synchronized(this) {
            listeners += entry
            // The first snapshot likewise arrives before addSnapshotListener returns, while
            // Firestore delivers it later.
            listener.onEvent(run(query), null)
        }
        return ListenerRegistration { listeners -= entry }
    }

    companion object {
        private val singleton by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = singleton

        /** Orders Timestamps, numbers and strings among their own kind; null when the two can't be compared. */
        internal fun compareValues(a: Any?, b: Any?): Int? = when {
            a == null || b == null -> if (a == b) 0 else if (a == null) -1 else 1
            a is Timestamp && b is Timestamp -> a.compareTo(b)
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            else -> null
        }
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    internal val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    internal val order: Pair<String, Direction>? = null,
    internal val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(db, path, filters + { fields ->
        fields.containsKey(field) && FirebaseFirestore.compareValues(fields[field], value) == 0
    }, order, limit)

    /** Documents without the field, or with a value of another kind (null included), never match. */
    fun whereLessThanOrEqualTo(field: String, value: Any) = Query(db, path, filters + { fields ->
        fields[field] != null && (FirebaseFirestore.compareValues(fields[field], value) ?: 1) <= 0
    }, order, limit)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = Query(db, path, filters, field to direction, limit)

    fun limit(limit: Long) = Query(db, path, filters, order, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.run(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = db.listen(this, listener)
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(): DocumentReference {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return document(String(CharArray(20) { chars[random.nextInt(chars.length)] }))
    }

    fun document(documentPath: String) = DocumentReference(db, path, documentPath)

    private companion object {
        val random = SecureRandom()
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    internal val parentPath: String,
    val id: String
) {
    fun collection(collectionPath: String) = CollectionReference(db, "$parentPath/$id/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, db.read(this)))

    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(this to data))

    /** Fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = synchronized(db) {
        val fields = db.read(this) ?: return Tasks.forException(FirebaseFirestoreException("No document to update: $parentPath/$id"))
        // Keys are merged as top-level fields only; Firestore's update reads dotted keys as paths
        // into nested maps.
        db.commit(listOf(this to fields + data))
    }

    fun delete(): Task<Void> = db.commit(listOf(this to null))
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists() = data != null
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size() = documents.size
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Pair<DocumentReference, Map<String, Any?>?>>()

    fun delete(documentRef: DocumentReference) = apply { writes += documentRef to null }

    fun commit(): Task<Void> = db.commit(writes.toList())
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
