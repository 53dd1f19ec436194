package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

/**
 * SolicitacaoObservador – coleta as alterações da solicitação e recarrega os dados a cada evento.
 */
class SolicitacaoObservador(
    private val flowSol: Flow<PostgresAction>,
    private val model: DetalhesCorridaViewModel,
    private val context: Context,
    private val solicitacaoId: String,
    private val onCorridaCancelada: () -> Unit
) {
    /**
     * Suspends for as long as the solicitation flow stays open. Cancelling the caller's coroutine
     * is the way to stop observing.
     */
    suspend fun observar() {
        flowSol.collect(SolicitacaoCollector(model, context, solicitacaoId, onCorridaCancelada))
    }
}
