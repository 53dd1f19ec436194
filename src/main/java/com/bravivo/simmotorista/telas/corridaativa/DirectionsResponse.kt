/*
 * Serializable holder for a directions reply, carrying its list of routes.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

@Serializable
data class DirectionsResponse(
    val routes: List<Route>
)
