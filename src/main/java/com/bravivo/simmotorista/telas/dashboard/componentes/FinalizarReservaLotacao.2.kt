package com.bravivo.simmotorista.telas.dashboard.componentes

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Finalizes one reservation within corridaId through the finalizar_reserva_lotacao RPC, then
 * refreshes passageiros. Exceptions from either step are caught and dropped, leaving the list
 * unchanged.
 */
suspend fun finalizarReservaLotacao(
    id: String,
    corridaId: String,
    passageiros: SnapshotStateList<ReservaLotacao>,
    context: Context,
    isInitialLoad: MutableState<Boolean>
) {
    try {
        val postgrest = SupabaseClient.client.postgrest
        val parametros = buildJsonObject {
            put("p_reserva_id", id)
            // The corrida id is sent alongside the reservation id, and the same value selects
            // which reservations get reloaded.
            put("p_corrida_id", corridaId)
        }
        postgrest.rpc("finalizar_reserva_lotacao", parametros)

        // The reload happens only after a fixed 500 ms pause.
        delay(500)
        fetchReservas(passageiros, context, corridaId, isInitialLoad)
    } catch (e: Exception) {
        // Failures are ignored silently
    }
}
