/*
 * Non-serializable transaction entry with every field required; tipo holds its TipoTransacao
 * direction alongside valor.
 */
package com.bravivo.simmotorista.telas.carteira

data class Transacao(
    val id: String,
    val titulo: String,
    val descricao: String,
    val valor: Double,
    val data: String,
    val tipo: TipoTransacao
)
