/*
 * Serializable offer a driver makes on a request, with offered value, base value, pickup surcharge
 * and driver rating.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing id, status or rating becomes null, "PENDENTE" and 5.0.
 */
@Serializable
data class OfertaSupabase(
    val id: String? = null,
    val solicitacao_id: String,
    val motorista_id: String,
    val motorista_nome: String,
    val valor: Double,
    val valor_base: Double,
    val adicional_coleta: Double,
    val status: String? = "PENDENTE",
    val motorista_nota: Double = 5.0
)
