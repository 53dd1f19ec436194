/*
 * Sends the new free-seat count for the active lotação's corrida id to the ajustar_vagas_lotacao
 * database function, catching any exception and logging it under the DashboardAdjust tag.
 */
package com.bravivo.simmotorista.telas.dashboard

import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun ajustarVagasRpc2(lotacaoAtivaData: Map<String, Any?>, newVagas: Int) {
    try {
        // A failure is only logged, so callers cannot tell if vagas changed.
        SupabaseClient.client.postgrest.rpc(
            "ajustar_vagas_lotacao",
            buildJsonObject {
                // An absent id is sent as the string "null".
                put("p_corrida_id", lotacaoAtivaData["id"].toString())
                put("p_novas_vagas_livres", newVagas)
            }
        )
    } catch (e: Exception) {
        android.util.Log.e("DashboardAdjust", "Erro ao ajustar vagas: ${e.message}")
    }
}
