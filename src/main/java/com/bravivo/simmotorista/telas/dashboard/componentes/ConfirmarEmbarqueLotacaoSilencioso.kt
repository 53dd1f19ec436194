/*
 * Confirms one passenger's boarding through a Supabase RPC, then reloads the reservations into the
 * shared Compose list through fetchReservas; any exception is swallowed, so callers never see a
 * failure.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun confirmarEmbarqueLotacaoSilencioso(
    id: String,
    passageiros: SnapshotStateList<ReservaLotacao>,
    context: Context,
    corridaId: String,
    isInitialLoad: MutableState<Boolean>
) {
    try {
        SupabaseClient.client.postgrest.rpc("confirmar_embarque_lotacao", buildJsonObject {
            put("p_passageiro_id", id)
        })
        // Waits half a second after the RPC returns before refetching.
        delay(500)
        // Runs only if the RPC did not throw.
        fetchReservas(passageiros, context, corridaId, isInitialLoad)
    } catch (e: Exception) {
        // Failures are ignored silently
    }
}
