/*
 * Pairs an id with a map of values of any type, and has no serialization annotation.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

data class CorridaInfoModal(
    val id: String,
    val data: Map<String, Any>
)
