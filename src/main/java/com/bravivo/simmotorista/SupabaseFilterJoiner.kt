/*
 * Joins a relation's filters with commas, prefixing each with the relation name and a dot unless
 * parenthesized: ("a", ["eq.1", "(x)"]) gives a.eq.1,a(x).
 */
package com.bravivo.simmotorista

internal object SupabaseFilterJoiner : (Pair<String, List<String>>) -> CharSequence {
    override fun invoke(relationAndConditions: Pair<String, List<String>>): CharSequence {
        return relationAndConditions.second.joinToString(",") { filter ->
            val isLogical = filter.startsWith("(") && filter.endsWith(")")
            "${relationAndConditions.first}${if (isLogical) "" else "."}$filter"
        }
    }
}
