/*
 * Serializable recharge record whose property names serve directly as keys; every field is
 * nullable and defaults to null, so missing keys still decode.
 */
package com.bravivo.simmotorista.telas.carteira

import kotlinx.serialization.Serializable

@Serializable
data class RecargaSupabase(
    val id: Int? = null,
    val id_motorista: String? = null,
    val valor: Double? = null,
    val status: String? = null,
    val data_hora: String? = null,
    val forma_pagamento: String? = null
)
