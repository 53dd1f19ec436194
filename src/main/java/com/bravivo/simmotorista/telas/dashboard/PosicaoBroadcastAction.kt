/*
 * Broadcasts a "posicao" event on the realtime channel gps_ plus the uid, carrying that uid, the
 * corrida id, the free seats, the letreiro and the via; any exception from the send is swallowed.
 */
package com.bravivo.simmotorista.telas.dashboard

import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun posicaoBroadcastAction(uid: String, lotacaoAtivaData: Map<String, Any?>, newVagas: Int) {
    try {
        SupabaseClient.client.realtime.channel("gps_$uid").broadcast(
            event = "posicao",
            message = buildJsonObject {
                put("id", uid)
                put("corrida_id", lotacaoAtivaData["id"].toString())
                put("vagas", newVagas)
                // Unlike via below, a null or missing letreiro is sent as the text "null".
                put("letreiro", lotacaoAtivaData["letreiro"].toString())
                put("via", lotacaoAtivaData["via"]?.toString() ?: "")
            }
        )
    } catch (e: Exception) {
        // Best effort: a failed broadcast is ignored
    }
}
