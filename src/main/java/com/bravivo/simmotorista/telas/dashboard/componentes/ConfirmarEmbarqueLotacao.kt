/*
 * Confirms one passenger's boarding through the confirmar_embarque_lotacao RPC, then reloads the
 * shared passenger list by calling fetchReservas with the same passageiros, corridaId and
 * isInitialLoad state.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.bravivo.simmotorista.network.SupabaseClient

import io.github.jan.supabase.postgrest.postgrest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun confirmarEmbarqueLotacao(
    id: String,
    passageiros: SnapshotStateList<ReservaLotacao>,
    context: Context, corridaId: String,
    isInitialLoad: MutableState<Boolean>
) {
    try {
        SupabaseClient.client.postgrest.rpc(
            "confirmar_embarque_lotacao",
            buildJsonObject {
                // The passenger id is the only RPC parameter; corridaId is used only for the
                // reload.
                put("p_passageiro_id", id)
            }
        )
        // Pauses 500 ms before the reload. On any exception nothing is refreshed and the driver is
        // told.
        delay(500)
        fetchReservas(passageiros, context, corridaId, isInitialLoad)
    } catch (e: Exception) {
        // A cancellation is rethrown so the coroutine stops instead of showing the error toast.
        if (e is CancellationException) throw e
        Toast.makeText(context, "Erro ao confirmar o embarque", Toast.LENGTH_SHORT).show()
    }
}
