/*
 * Models one route entry from an OSRM response; missing JSON fields decode to null.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

/**
 * OSRM reports route duration in seconds.
 */
@Serializable
data class OsrmRoute(
    val geometry: String? = null,
    val duration: Double? = null,
)
