/*
 * Copies the coordinates held in motoristaLocalizacaoAtual into the motorista_lat and
 * motorista_lng columns of one corridas row, turning any failure into a log line instead of an
 * exception.
 */
package com.bravivo.simmotorista.telas.dashboard

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PersistLocalizacaoFallback(
    private val motoristaLocalizacaoAtual: androidx.compose.runtime.MutableState<LatLng?>,
    private val corridaId: String
) {
    suspend operator fun invoke() {
        try {
            // Writes the driver's current position onto the ride row
            SupabaseClient.client.from("corridas").update(buildJsonObject {
                // The state must hold a location before invoke runs: if it is null, the !! throws,
                // and the catch below logs that instead of crashing.
                put("motorista_lat", motoristaLocalizacaoAtual.value!!.latitude)
                put("motorista_lng", motoristaLocalizacaoAtual.value!!.longitude)
            }) {
                // Only the ride whose id equals corridaId is updated.
                filter { eq("id", corridaId) }
            }
        } catch (e: Exception) {
            Log.e("DashboardGPS", "Erro persistência fallback: ${e.message}")
        }
    }
}
