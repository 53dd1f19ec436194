/*
 * Serializable address suggestion with coordinates and fonte; no field has a default, so decoding
 * requires all four.
 */
package com.bravivo.simmotorista.telas.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class SearchSuggestion(
    val endereco: String,
    val latitude: Double,
    val longitude: Double,
    val fonte: String
)
