/*
 * Serializable data pairing a motoristaId with a Double valor for kotlinx.serialization encoding.
 */
package com.bravivo.simmotorista.telas.carteira

import kotlinx.serialization.Serializable

@Serializable
data class PixRequest(
    val motoristaId: String,
    val valor: Double
)
