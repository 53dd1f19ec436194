/*
 * Click handler that clears the view model's next target by passing null, then hides the passenger
 * list.
 */
package com.bravivo.simmotorista.telas.corridaativa

import androidx.compose.runtime.MutableState

internal class LimparAlvoEFecharLista(
    private val viewModel: DetalhesCorridaViewModel,
    private val mostrarListaPassageiros: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.definirProximoAlvo(null)
        mostrarListaPassageiros.value = false
    }
}
