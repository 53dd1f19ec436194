package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

/**
 * CorridaObservador – coleta as alterações da corrida e recarrega os dados a cada evento.
 */
class CorridaObservador(
    private val flowRide: Flow<PostgresAction>,
    private val model: DetalhesCorridaViewModel,
    private val context: Context,
    private val solicitacaoId: String,
    private val onCorridaCancelada: () -> Unit
) {
    /**
     * Suspends until the ride flow completes or the coroutine is cancelled. Run it alongside the
     * other observers, not before them.
     */
    suspend fun observar() {
        flowRide.collect(CorridaCollector(model, context, solicitacaoId, onCorridaCancelada))
    }
}
