/*
 * Decodes a ride row and its optional joined reservations from JSON into a data class, mapping
 * snake_case columns to properties. Getters derive the remaining seats and the passenger ID list,
 * preferring joined reservations over the stored ID column.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing field decodes to its default.
 */
@Serializable
data class MinhaCorridaSupabase(
    val id: String,
    @SerialName("motorista_id") val motoristaId: String? = null,
    val status: String? = null,
    val origem: String? = null,
    val destino: String? = null,
    // Coluna SQL = valor_total
    @SerialName("valor_total") val valor: Double? = 0.0,
    @SerialName("vagas_totais") val vagasTotal: Int? = 0,
    @SerialName("vagas_ocupadas") val vagasOcupadas: Int? = 0,
    @SerialName("horario_partida") val horarioPartida: String? = null,
    // Campo que contém array de IDs dos passageiros
    @SerialName("passageiros_ids") val passageirosIdsFromColumn: List<String>? = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    // Coordenadas de origem e destino
    @SerialName("origem_lat") val origemLat: Double? = null,
    @SerialName("origem_lng") val origemLng: Double? = null,
    @SerialName("destino_lat") val destinoLat: Double? = null,
    @SerialName("destino_lng") val destinoLng: Double? = null,
    // Reservas relacionadas (join)
    val reservas: List<ReservaInfo>? = null
) {
    /**
     * Null counts act as zero and the result is not clamped, so 3 total with 5 occupied gives -2.
     */
    val vagasRestantes: Int get() = (vagasTotal ?: 0) - (vagasOcupadas ?: 0)
    /**
     * Matching is exact and case-sensitive; null reservas yields an empty list.
     */
    val activeReservas: List<ReservaInfo> get() = reservas?.filter { it.statusEmbarque != "VIAGEM_CANCELADA" } ?: emptyList()
    // IDs extraídos das reservas (join) quando disponíveis, senão da coluna passageiros_ids
    val passageirosIds: List<String> get() = if (reservas != null) activeReservas.map { it.passageiroId } else (passageirosIdsFromColumn ?: emptyList())
}
