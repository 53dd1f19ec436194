/*
 * Holds a state's "sigla" and "nome" strings; kotlinx.serialization requires both, since neither
 * has a default.
 */
package com.bravivo.simmotorista.telas.login

import kotlinx.serialization.Serializable

@Serializable
data class IBGEState(val sigla: String, val nome: String)
