/*
 * Prefixes each item with the pair's first value and joins with commas, e.g. ("t", ["a","(b)"])
 * gives "t.a,t(b)".
 */
package com.bravivo.simmotorista.telas.dashboard

object ActiveRideFilterJoinerA : Function1<Pair<String, List<String>>, CharSequence> {
    override fun invoke(pair: Pair<String, List<String>>): CharSequence =
        pair.second.joinToString(",") { if (it.startsWith("(") && it.endsWith(")")) "${pair.first}${it}" else "${pair.first}.${it}" }
}
