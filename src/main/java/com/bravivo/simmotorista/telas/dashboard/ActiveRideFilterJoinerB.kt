/*
 * Builds the same comma-joined text, putting a dot only before items not wrapped in parentheses:
 * ("r", ["x","(y)"]) becomes "r.x,r(y)".
 */
package com.bravivo.simmotorista.telas.dashboard

object ActiveRideFilterJoinerB : Function1<Pair<String, List<String>>, CharSequence> {
    override fun invoke(pair: Pair<String, List<String>>): CharSequence =
        pair.second.joinToString(",") { if (it.startsWith("(") && it.endsWith(")")) "${pair.first}${it}" else "${pair.first}.${it}" }
}
