/*
 * Holds one configuration record for kotlinx.serialization: service endpoints, a key, an active
 * flag and pricing numbers, all optional except id.
 */
package com.bravivo.simmotorista.utils

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys as written, and keys missing from input take the null
 * defaults.
 */
@Serializable
data class ConfigRecord(
    val id: String,
    val api_osrm: String? = null,
    val api_nominatim: String? = null,
    val api_supabase: String? = null,
    val api_supabase_key: String? = null,
    val api_google: String? = null,
    val ativo: Boolean? = null,
    val raioGratis: Double? = null,
    val valorKm: Double? = null
)
