/*
 * Holds one ride's details for display, decoded by kotlinx.serialization from records whose keys
 * are mapped through SerialName.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a record missing a key still decodes; isSharedRide has no
 * SerialName, is matched by its own name and, being var, can be changed after decoding.
 */
@Serializable
data class CorridaUiInfo(
    val id: String = "",
    @SerialName("vagas_totais") val vagas_total: Int = 0,
    val vagas_ocupadas: Int = 0,
    val status: String = "",
    val destino: String = "Não informado",
    @SerialName("origem_lat") val localPartidaLatitude: Double? = null,
    @SerialName("origem_lng") val localPartidaLongitude: Double? = null,
    val destino_lat: Double? = null,
    val destino_lng: Double? = null,
    @SerialName("motorista_id") val motoristaId: String? = null,
    @SerialName("valor_total") val valor: Double? = null,
    @SerialName("passageiros_ids") val passageirosIds: List<String> = emptyList(),
    @SerialName("aceita_novos_passageiros") val aceitaNovosPassageiros: Boolean = true,
    @SerialName("rota_polyline") val rotaPolyline: String? = null,
    var isSharedRide: Boolean = false
)
