/*
 * Passes a manual ride finish to the view model, along with its completion callback.
 */
package com.bravivo.simmotorista.telas.corridaativa

private fun iniciarFinalizacaoManualCorrida(
    viewModel: DetalhesCorridaViewModel,
    corridaId: String,
    onCorridaFinalizada: () -> Unit,
) {
    viewModel.iniciarFinalizacaoManual(corridaId, onCorridaFinalizada)
}
