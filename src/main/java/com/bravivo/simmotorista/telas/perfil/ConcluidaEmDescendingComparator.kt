package com.bravivo.simmotorista.telas.perfil

class ConcluidaEmDescendingComparator<T> : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        // Names are swapped, so b goes first and the order is descending; missing values sort
        // last.
        val sa = b["concluida_em"] as? String ?: ""
        val sb = a["concluida_em"] as? String ?: ""
        return compareValues(sa, sb)
    }
}
