/*
 * Serializable record; imageUrl has a default, so decoding accepts input lacking it.
 */
package com.bravivo.simmotorista.telas.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class HomeOption(
    val title: String,
    val subtitle: String,
    val imageUrl: String = "",
    val id: String
)
