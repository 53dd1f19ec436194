/*
 * Serializable city record: nome and estado are required, while the other fields default to null
 * when missing from input.
 */
package com.bravivo.simmotorista.network

import kotlinx.serialization.Serializable

@Serializable
data class CidadeSupabase(
    val id: String? = null,
    val nome: String,
    val estado: String,
    val gerente_id: String? = null,
    val data_nomeacao: String? = null,
    val created_at: String? = null
)
