package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

/**
 * ReservasObservador – coleta as alterações das reservas e recarrega os dados a cada evento.
 */
class ReservasObservador(
    private val flowReservas: Flow<PostgresAction>,
    private val model: DetalhesCorridaViewModel,
    private val context: Context,
    private val solicitacaoId: String,
    private val onCorridaCancelada: () -> Unit
) {
    /**
     * Suspends while the reservations flow is open. Cancelling the caller ends collection.
     */
    suspend fun observar() {
        flowReservas.collect(ReservasCollector(model, context, solicitacaoId, onCorridaCancelada))
    }
}
