/*
 * Holds one news item for kotlinx.serialization; id and created_at default to null, so either may
 * be left out.
 */
package com.bravivo.simmotorista.telas.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class NoticiaSupabase(
    val id: Int? = null,
    val titulo: String,
    val descricao: String,
    val imagem: String,
    val alvo: String,
    val created_at: String? = null // Coluna opcional
)
