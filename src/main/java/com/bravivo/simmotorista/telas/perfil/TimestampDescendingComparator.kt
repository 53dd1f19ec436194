/*
 * Sorts maps by their Firebase "timestamp" field, newest first.
 */
package com.bravivo.simmotorista.telas.perfil

import com.google.firebase.Timestamp

// Helpers para ordenação de Timestamp
class TimestampDescendingComparator<T> : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        // A missing or non-Timestamp value counts as 0, so that entry sorts last.
        val tb = (b["timestamp"] as? Timestamp)?.toDate()?.time ?: 0L
        val ta = (a["timestamp"] as? Timestamp)?.toDate()?.time ?: 0L
        return compareValues(tb, ta)
    }
}
