/*
 * Cancels the ride remotely. Success runs onCancelled; failure only sets a fixed global error
 * message.
 */
package com.bravivo.simmotorista.telas.corridaativa

suspend fun DetalhesCorridaViewModel.cancelarCorridaRemoto(solicitacaoId: String, onCancelled: () -> Unit) {
    cancelarCorridaSupabase(solicitacaoId).onSuccess { onCancelled() }
        .onFailure { erroMensagemGlobal = "Erro ao cancelar." }
}
