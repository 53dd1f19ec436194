package com.bravivo.simmotorista.servicos

/**
 * Join a pair of (relation, [conditions]) into a single string.
 * e.g val (relation, conditions) = "table" to listOf("a=eq.1", "(b=eq.2,d=eq.3)", "c=eq.3")
 * > "table.a=eq.1,table(b=eq.2,d=eq.3),table.c=eq.3"
 */
object ChangesFilterJoiner : Function1<Pair<String, List<String>>, CharSequence> {
    override fun invoke(relationAndConditions: Pair<String, List<String>>): CharSequence {
        // A condition wrapped in parentheses is a grouped logical filter, so the relation is
        // prefixed without a dot; empty conditions give an empty string.
        return relationAndConditions.second.joinToString(",") { condition ->
            val isLogicalOperator = condition.startsWith("(") && condition.endsWith(")")
            val relation = relationAndConditions.first
            buildString {
                append(relation)
                append(if (isLogicalOperator) "" else ".")
                append(condition)
            }
        }
    }
}
