package com.bravivo.simmotorista.servicos

/**
 * Join a pair of (relation, [conditions]) into a single string.
 * e.g val (relation, conditions) = "table" to listOf("a=eq.1", "(b=eq.2,d=eq.3)", "c=eq.3")
 * > "table.a=eq.1,table(b=eq.2,d=eq.3),table.c=eq.3"
 */
object RequestsFilterJoiner : (Pair<String, List<String>>) -> CharSequence {
    /**
     * Same output as ChangesFilterJoiner: "(b=eq.2)" becomes "table(b=eq.2)", "a=eq.1" becomes
     * "table.a=eq.1".
     */
    override fun invoke(relationAndConditions: Pair<String, List<String>>): CharSequence {
        return relationAndConditions.second.joinToString(",") { condition ->
            val isLogicalOperator = condition.startsWith("(") && condition.endsWith(")")
            val relation = relationAndConditions.first
            "$relation${if (isLogicalOperator) "" else "."}$condition"
        }
    }
}
