/*
 * Sends one "posicao" broadcast on the "gps_regional" realtime channel with the driver's id, name,
 * plate, online flag, a derived status and, when known, coordinates. Missing profile fields fall
 * back to fixed placeholder text.
 */
package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun broadcastPosicaoRegional(
    uid: String,
    isOnline: Boolean,
    motoristaLocalizacaoAtual: MutableState<LatLng?>,
    motoristaSupabase: MutableState<MotoristaSupabase?>,
    lotacaoAtivaData: MutableState<Map<String, Any?>?>,
) {
    try {
        SupabaseClient.client.realtime.channel("gps_regional").broadcast(event = "posicao", message = buildJsonObject {
            // With no known location, lat and lng are left out of the message rather than sent as
            // nulls.
            motoristaLocalizacaoAtual.value?.let {
                put("lat", it.latitude)
                put("lng", it.longitude)
            }
            put("id", uid)
            put("nome", motoristaSupabase.value?.nome ?: "Motorista")
            put("placa", motoristaSupabase.value?.placa ?: "---")
            put("online", isOnline)
            // An active lotação takes precedence over the online flag, so isOnline false with
            // lotacaoAtivaData set still reports LOTAÇÃO.
            put("status", if (lotacaoAtivaData.value != null) "LOTAÇÃO" else if (isOnline) "DISPONÍVEL" else "OFFLINE")
        })
    } catch (e: Exception) {
        // broadcast failures are silently ignored
    }
}
