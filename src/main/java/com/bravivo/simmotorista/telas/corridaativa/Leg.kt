package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

// ═════════════════════════════════════════════════════════════════
// Leg (perna de rota: distância + duração)
// ═════════════════════════════════════════════════════════════════

@Serializable
data class Leg(
    val distance: Distance,
    val duration: DurationTextValue,
)
