package com.bravivo.simmotorista.telas.perfil

class ConcluidaEmDescendingComparator<T> : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        // b is compared before a, so the order is descending; missing values sort last.
        val sb = b["concluida_em"] as? String ?: ""
        val sa = a["concluida_em"] as? String ?: ""
        return compareValues(sb, sa)
    }
}
