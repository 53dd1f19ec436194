/*
 * A decoded route; property names serve as serialized keys, so overview_polyline keeps its
 * underscore.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

@Serializable
data class Route(val overview_polyline: OverviewPolyline, val legs: List<Leg>)
