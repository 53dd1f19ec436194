/*
 * Serializable record of idDoPassageiro, reserved seats and optional coordinates, every property
 * defaulted.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

@Serializable
data class EmbarqueFirestore(
    var idDoPassageiro: String = "",
    val vagasReservadas: Int = 0,
    val latitude: Double? = null,
    val longitude: Double? = null
)
