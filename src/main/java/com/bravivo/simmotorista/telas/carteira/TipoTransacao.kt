/*
 * Two-value direction tag, ENTRADA or SAIDA, that Transacao uses to label each entry.
 */
package com.bravivo.simmotorista.telas.carteira

enum class TipoTransacao { ENTRADA, SAIDA }
