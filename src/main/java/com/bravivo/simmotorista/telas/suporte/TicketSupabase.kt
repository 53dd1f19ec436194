/*
 * Models one support ticket as a serializable record whose property names are used as the
 * serialized field names.
 */
package com.bravivo.simmotorista.telas.suporte

import kotlinx.serialization.Serializable

/**
 * Status defaults to ABERTO; id, cidade_id and timestamps default to null.
 */
@Serializable
data class TicketSupabase(
    val id: String? = null,
    val usuario_id: String,
    val usuario_nome: String,
    val usuario_tipo: String,
    val assunto: String,
    val status: String = "ABERTO",
    val cidade_id: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null
)
