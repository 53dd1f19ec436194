package com.bravivo.simmotorista.telas.corridaativa

/**
 * loadingGlobal is reset on both outcomes; onFinishedCallback may be null and is then skipped.
 */
suspend fun DetalhesCorridaViewModel.concluirCorrida(solicitacaoId: String) {
    concluirCorridaSupabase(solicitacaoId).onSuccess {
        loadingGlobal = false
        onFinishedCallback?.invoke()
    }.onFailure {
        loadingGlobal = false
        erroMensagemGlobal = "Erro ao finalizar: ${it.message}"
    }
}
