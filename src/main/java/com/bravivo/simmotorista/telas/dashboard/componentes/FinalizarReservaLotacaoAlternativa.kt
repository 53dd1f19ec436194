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
 * Same RPC and parameters as finalizarReservaLotacao, passed with named arguments. On failure the
 * driver is told and passageiros is left unchanged; a cancellation goes on up.
 */
suspend fun finalizarReservaLotacaoAlternativa(
    id: String, corridaId: String,
    passageiros: SnapshotStateList<ReservaLotacao>,
    context: Context,
    isInitialLoad: MutableState<Boolean>
) {

    try {
        SupabaseClient.client.postgrest.rpc(
            function = "finalizar_reserva_lotacao",
            parameters = buildJsonObject {
                put("p_reserva_id", id)
                put("p_corrida_id", corridaId)
            }
        )


        // The 500 ms wait comes before fetchReservas, so the reload runs only after the call
        // returns without throwing.
        delay(500)
        fetchReservas(passageiros, context, corridaId, isInitialLoad)

    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Toast.makeText(context, "Erro ao finalizar a reserva", Toast.LENGTH_SHORT).show()
    }
}
