package com.bravivo.simmotorista.telas.corridaativa

/**
 * isLoadingGlobal is reset on both outcomes; onFinishedCallback may be null and is then skipped.
 */
suspend fun DetalhesCorridaViewModel.concluirCorridaRemoto(solicitacaoId: String) {
    concluirCorridaSupabase(solicitacaoId).onSuccess {
        isLoadingGlobal = false
        onFinishedCallback?.invoke()
    }.onFailure {
        isLoadingGlobal = false
        // The failure's message is shown here; a null message appears as "null".
        erroMensagemGlobal = "Erro ao finalizar: ${it.message}"
    }
}
