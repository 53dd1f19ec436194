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

/**
 * Calls the finalizar_reserva_lotacao RPC for one reservation, then reloads the passenger list.
 * A failed RPC also skips the reload: the list stays as before and the driver is told.
 */
suspend fun finalizarReservaLotacao(
    id: String, corridaId: String,
    passageiros: SnapshotStateList<ReservaLotacao>,
    context: Context, isInitialLoad: MutableState<Boolean>
) {
    try {
        SupabaseClient.client.postgrest.rpc(
            "finalizar_reserva_lotacao",
            buildJsonObject {
                put("p_reserva_id", id)
                put("p_corrida_id", corridaId)
            }
        )
        // Waits 500 ms before reloading so the list is fetched after the RPC call has returned.
        delay(500)
        fetchReservas(passageiros, context, corridaId, isInitialLoad)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Toast.makeText(context, "Erro ao finalizar a reserva", Toast.LENGTH_SHORT).show()
    }
}
