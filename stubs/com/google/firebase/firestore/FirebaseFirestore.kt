// Stand-in for Firebase Firestore (not served by any registry; its server cannot be had here): an
// in-memory store of documents by collection and id. A plain set replaces a document; a set with
// SetOptions.merge() merges the given fields into it.
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, MutableMap<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        val instance = FirebaseFirestore()
    }

    class CollectionReference internal constructor(
            private val firestore: FirebaseFirestore, private val path: String) {
        fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
    }

    class DocumentReference internal constructor(
            private val firestore: FirebaseFirestore, private val path: String) {
        /** The stored fields, or null when nothing was set; a copy. */
        val data: Map<String, Any?>?
            get() = synchronized(firestore) { firestore.documents[path]?.toMap() }

        fun set(data: Map<String, Any?>) = set(data, SetOptions(false))

        /**
         * Applies at once in this stub; real Firestore's set returns a Task finished later.
         */
        fun set(data: Map<String, Any?>, options: SetOptions) {
            synchronized(firestore) {
                // Merges shallowly; real Firestore merges nested maps field by field.
                val fields = firestore.documents[path]?.takeIf { options.merge } ?: HashMap()
                fields.putAll(data)
                firestore.documents[path] = fields
            }
        }
    }
}

class SetOptions internal constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}
