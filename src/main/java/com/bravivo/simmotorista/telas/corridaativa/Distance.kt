/*
 * Serializable pair of a distance's display text and integer value.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

@Serializable
data class Distance(
    val text: String,
    val value: Int
)
