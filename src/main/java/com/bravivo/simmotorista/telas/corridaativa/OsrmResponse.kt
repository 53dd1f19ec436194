package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

// ═════════════════════════════════════════════════════════════════
// Formato de resposta OSRM
// Resposta: { code, routes: [{geometry, duration}] }
// ═════════════════════════════════════════════════════════════════

@Serializable
data class OsrmResponse(
    val code: String? = null,
    val routes: List<OsrmRoute> = emptyList(),
)
