/*
 * Serializable result whose four fields all default to null, so decoding still succeeds when any
 * of them is absent.
 */
package com.bravivo.simmotorista.telas.carteira

import kotlinx.serialization.Serializable

@Serializable
data class PixResponse(
    val payload: String? = null,
    val encodedImage: String? = null,
    val success: Boolean? = null,
    val bankUrl: String? = null
)
