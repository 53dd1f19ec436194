/*
 * Hands the ride id and completion callback straight to the view model's iniciarFinalizacaoManual,
 * adding no logic.
 */
package com.bravivo.simmotorista.telas.corridaativa

fun finalizarCorridaManual(
    viewModel: DetalhesCorridaViewModel,
    corridaId: String,
    onCorridaFinalizada: () -> Unit
) {
    viewModel.iniciarFinalizacaoManual(
        corridaId,
        onCorridaFinalizada
    )
}
