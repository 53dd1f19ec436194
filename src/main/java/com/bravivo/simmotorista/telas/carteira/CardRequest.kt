/*
 * Bundles one driver's card payment details into a single serializable payload.
 */
package com.bravivo.simmotorista.telas.carteira

import kotlinx.serialization.Serializable

/**
 * Property names become the encoded field names.
 */
@Serializable
data class CardRequest(
    val motoristaId: String,
    val valor: Double,
    val cardName: String,
    val cardNumber: String,
    val cardExpiryMonth: String,
    val cardExpiryYear: String,
    val cardCcv: String,
    val isDebit: Boolean
)
