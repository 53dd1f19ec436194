/*
 * Pairs an address string with its latitude and longitude as one value.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

data class Local(
    val endereco: String,
    val latitude: Double,
    val longitude: Double,
)
