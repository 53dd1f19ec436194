/*
 * Holds one chat message linked to a corrida_id, with sender id, sender type and text.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.Serializable

/**
 * id and created_at default to null, so either may be absent when decoding.
 */
@Serializable
data class ChatMessageSupabase(
    val id: String? = null,
    val corrida_id: String,
    val remetente_id: String,
    val remetente_tipo: String,
    val mensagem: String,
    val created_at: String? = null
)
