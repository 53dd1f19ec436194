/*
 * Click action that opens the ride chat by storing its bound passenger in the shared chat state.
 */
package com.bravivo.simmotorista.telas.corridaativa

import androidx.compose.runtime.MutableState

internal class AbrirChatPassageiro(
    private val passageiro: PassageiroReservaInfo,
    private val showRideChat: MutableState<PassageiroReservaInfo?>
) : () -> Unit {
    override fun invoke() {
        showRideChat.value = passageiro
    }
}
