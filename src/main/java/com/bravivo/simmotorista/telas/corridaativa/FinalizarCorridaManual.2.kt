package com.bravivo.simmotorista.telas.corridaativa

/**
 * Only delegates to the view model, which receives the callback to run once the ride is finished.
 */
suspend fun finalizarCorridaManual(
    viewModel: DetalhesCorridaViewModel,
    corridaId: String,
    onCorridaFinalizada: () -> Unit
) {
    viewModel.iniciarFinalizacaoManual(corridaId, onCorridaFinalizada)
}
