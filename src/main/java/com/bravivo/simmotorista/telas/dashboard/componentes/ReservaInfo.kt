package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reserva de um passageiro, com os campos serializados em snake_case
 * (`id`, `status_embarque`, `lat_embarque`, `lng_embarque`).
 */
@Serializable
data class ReservaInfo(
    @SerialName("id") val passageiroId: String,

    @SerialName("status_embarque")
    val statusEmbarque: String? = "AGUARDANDO",

    @SerialName("lat_embarque")
    val latEmbarque: Double? = null,

    @SerialName("lng_embarque")
    val lngEmbarque: Double? = null
)
