package com.bravivo.simmotorista.telas.dashboard

import kotlinx.serialization.Serializable

// Data class Supabase
@Serializable
data class UltimaCorridaSupabase(
    val id: String,
    val status: String,
    val created_at: String? = null
)
