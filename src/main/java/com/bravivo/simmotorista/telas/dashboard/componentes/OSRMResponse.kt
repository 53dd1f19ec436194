/*
 * Serializable routing reply: a missing routes field decodes to an empty list.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.Serializable

@Serializable
data class OSRMResponse(
    val routes: List<OSRMRoute> = emptyList()
)
