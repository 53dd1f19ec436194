/*
 * Turns every change event from the ride's flow into a full reload via refreshData, passing along
 * the ride id and cancellation callback unchanged.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

/**
 * CorridaCollector – recarrega os dados para cada evento recebido da corrida.
 */
class CorridaCollector(
    private val model: DetalhesCorridaViewModel,
    private val context: Context,
    private val solicitacaoId: String,
    private val onCorridaCancelada: () -> Unit
) : FlowCollector<PostgresAction> {
    /**
     * The received action itself is never read.
     */
    override suspend fun emit(value: PostgresAction) {
        model.refreshData(context, solicitacaoId, onCorridaCancelada)
    }
}
