/*
 * Click action that hands the bound passenger's id to the supplied profile callback.
 */
package com.bravivo.simmotorista.telas.corridaativa

internal class PerfilPassageiroClick(
    private val onPerfilPassageiroClick: (String) -> Unit,
    private val passageiro: PassageiroReservaInfo
) : () -> Unit {
    override fun invoke() {
        onPerfilPassageiroClick(passageiro.passageiroId)
    }
}
