/*
 * Publishes a "posicao" event on the realtime channel gps_ plus the uid, pairing that uid with the
 * active corrida id, new vagas count, letreiro and via; send errors are caught and dropped.
 */
package com.bravivo.simmotorista.telas.dashboard

import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun posicaoBroadcastAction2(uid: String, lotacaoAtivaData: Map<String, Any?>, newVagas: Int) {
    try {
        SupabaseClient.client.realtime.channel("gps_$uid").broadcast(
            event = "posicao",
            message = buildJsonObject {
                put("id", uid)
                put("corrida_id", lotacaoAtivaData["id"].toString())
                put("vagas", newVagas)
                put("letreiro", lotacaoAtivaData["letreiro"].toString())
                // A missing via becomes an empty string, while a missing letreiro becomes "null".
                put("via", lotacaoAtivaData["via"]?.toString() ?: "")
            }
        )
    } catch (e: Exception) {
        // Best effort: a failed broadcast is ignored
    }
}
