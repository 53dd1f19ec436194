/*
 * Sealed pair of events carrying a name; only NovaReserva also carries vagas, so `when` can match
 * both exhaustively.
 */
package com.bravivo.simmotorista.telas.corridaativa

sealed class CorridaEvent {
    data class ReservaCancelada(val nome: String) : CorridaEvent()
    data class NovaReserva(val nome: String, val vagas: Int) : CorridaEvent()
}
