/*
 * Serializable geocoding result: latitude and longitude kept as text, plus a display name.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.Serializable

@Serializable
data class NominatimResponse(
    val lat: String,
    val lon: String,
    val display_name: String
)
