/*
 * Serializable pair of a duration's display text and integer value.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

@Serializable
data class DurationTextValue(
    val text: String,
    val value: Int
)
