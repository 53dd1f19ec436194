/*
 * Serializable single route: its geometry as one string, with numeric distance and duration.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.Serializable

@Serializable
data class OSRMRoute(
    val geometry: String,
    val distance: Double,
    val duration: Double
)
