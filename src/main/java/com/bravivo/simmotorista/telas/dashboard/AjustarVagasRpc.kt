/*
 * Sets the free-seat count of an active lotação by calling the ajustar_vagas_lotacao database
 * function through the shared Supabase client; errors are logged under the HomeFeed tag, never
 * thrown.
 */
package com.bravivo.simmotorista.telas.dashboard

import android.util.Log
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun ajustarVagasRpc(lotacaoAtivaData: Map<String, Any?>, newVagas: Int) {
    try {
        SupabaseClient.client.postgrest.rpc(
            "ajustar_vagas_lotacao",
            buildJsonObject {
                // A missing id becomes the text "null", not a JSON null, because toString is
                // called on the nullable map value.
                put("p_corrida_id", lotacaoAtivaData["id"].toString())
                put("p_novas_vagas_livres", newVagas)
            }
        )
    } catch (e: Exception) {
        Log.e("HomeFeed", "Erro ao ajustar vagas: ${e.message}")
    }
}
