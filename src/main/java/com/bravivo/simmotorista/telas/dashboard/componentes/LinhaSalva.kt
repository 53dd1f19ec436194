/*
 * Holds one saved route: origin and destination addresses with coordinates, plus valor and vagas.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Serializable with kotlinx.serialization; when id is absent from decoded input, a fresh random
 * UUID string is generated.
 */
@Serializable
data class LinhaSalva(
    val id: String = UUID.randomUUID().toString(),
    val nome: String,
    val origemEndereco: String,
    val origemLat: Double,
    val origemLng: Double,
    val destinoEndereco: String,
    val destinoLat: Double,
    val destinoLng: Double,
    val valor: Double,
    val vagas: Int
)
