/*
 * Holds one support message as a serializable record, tied to a ticket and a sender type.
 */
package com.bravivo.simmotorista.telas.suporte

import kotlinx.serialization.Serializable

/**
 * Property names serialize unchanged; a missing id or created_at decodes as null.
 */
@Serializable
data class MensagemSupabase(
    val id: String? = null,
    val ticket_id: String,
    val remetente_tipo: String,
    val mensagem: String,
    val created_at: String? = null
)
