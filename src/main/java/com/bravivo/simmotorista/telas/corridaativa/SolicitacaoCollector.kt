/*
 * Collector that SolicitacaoObservador attaches to the request's change flow; each event reloads
 * the data through refreshData.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

class SolicitacaoCollector(
    private val model: DetalhesCorridaViewModel,
    private val context: Context,
    private val solicitacaoId: String,
    private val onCorridaCancelada: () -> Unit
) : FlowCollector<PostgresAction> {
    /**
     * The event's contents are ignored, so every change reloads everything.
     */
    override suspend fun emit(value: PostgresAction) {
        model.refreshData(context, solicitacaoId, onCorridaCancelada)
    }
}
