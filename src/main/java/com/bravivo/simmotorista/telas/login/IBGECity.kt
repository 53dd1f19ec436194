/*
 * Holds one city's name, read by kotlinx.serialization from a required "nome" field.
 */
package com.bravivo.simmotorista.telas.login

import kotlinx.serialization.Serializable

@Serializable
data class IBGECity(val nome: String)
