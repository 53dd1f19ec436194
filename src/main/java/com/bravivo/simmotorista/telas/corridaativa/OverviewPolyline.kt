/*
 * Wraps a single points string, decoded by kotlinx.serialization as part of Route.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

@Serializable
data class OverviewPolyline(val points: String)
