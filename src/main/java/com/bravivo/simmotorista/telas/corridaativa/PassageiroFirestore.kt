/*
 * Passenger name and photo link; kotlinx.serialization uses these defaults when a field is
 * missing.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.Serializable

@Serializable
data class PassageiroFirestore(
    val nomeCompleto: String = "Nome não encontrado",
    val fotoUrl: String? = null
)
