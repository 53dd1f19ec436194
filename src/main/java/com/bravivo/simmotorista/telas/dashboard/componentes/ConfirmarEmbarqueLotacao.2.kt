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
 * Calls the confirmar_embarque_lotacao RPC for one passenger, then reloads the reservations of
 * corridaId into passageiros. Any exception, including a failed reload, is swallowed, so the list
 * may stay stale.
 */
suspend fun confirmarEmbarqueLotacao(
    id: String,
    passageiros: SnapshotStateList<ReservaLotacao>,
    context: Context,
    corridaId: String,
    isInitialLoad: MutableState<Boolean>
) {
    try {
        val postgrest = SupabaseClient.client.postgrest
        val parametros = buildJsonObject {
            put("p_passageiro_id", id)
        }
        postgrest.rpc("confirmar_embarque_lotacao", parametros)
        // Waits 500 ms before re-fetching so the list is read after the call.
        delay(500)
        fetchReservas(passageiros, context, corridaId, isInitialLoad)
    } catch (e: Exception) {
        // Failures are ignored silently
    }
}
