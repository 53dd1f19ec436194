package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.runtime.MutableState
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun ajustarVagasLotacao(
    channel: RealtimeChannel?,
    uid: String,
    novaCapacidade: Int,
    newVagasLivres: Int,
    lotacaoAtivaData: MutableState<Map<String, Any?>?>,
) {
    try {
        // The RPC runs before the broadcast and shares its try block, so a failing RPC skips the
        // broadcast and other clients are told only counts that were saved. If lotacaoAtivaData
        // is null, the first !! throws and the catch logs it, so nothing is saved or sent.
        SupabaseClient.client.postgrest.rpc(
            "ajustar_vagas_lotacao",
            buildJsonObject {
                // The RPC receives only the new total capacity. The free-seat count goes out only
                // in the broadcast.
                put("p_corrida_id", lotacaoAtivaData.value!!["id"].toString())
                put("p_novas_vagas_totais", novaCapacidade)
            }
        )
        // A null channel skips only the broadcast.
        channel?.broadcast(event = "posicao", message = buildJsonObject {
            put("id", uid)
            put("vagas_totais", novaCapacidade)
            put("vagas", newVagasLivres)
            put("letreiro", lotacaoAtivaData.value!!["letreiro"].toString())
            put("via", lotacaoAtivaData.value!!["via"]?.toString() ?: "")
            put("rota_polyline", lotacaoAtivaData.value!!["rota_polyline"]?.toString() ?: "")
        })
    } catch (e: Exception) {
        android.util.Log.e("DashboardAdjust", "Erro: ${e.message}")
    }
}
