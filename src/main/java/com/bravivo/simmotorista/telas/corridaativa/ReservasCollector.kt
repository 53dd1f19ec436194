/*
 * Collector that ReservasObservador attaches to the reservations change flow; each PostgresAction
 * triggers refreshData for the same ride.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

class ReservasCollector(
    private val model: DetalhesCorridaViewModel,
    private val context: Context,
    private val solicitacaoId: String,
    private val onCorridaCancelada: () -> Unit
) : FlowCollector<PostgresAction> {
    /**
     * Every action type causes the same full reload, and its payload is not inspected.
     */
    override suspend fun emit(value: PostgresAction) {
        model.refreshData(context, solicitacaoId, onCorridaCancelada)
    }
}
