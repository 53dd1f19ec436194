/*
 * Inserts one security-alert row for the driver and ride into the Supabase table
 * alertas_seguranca, then reports success or failure in a snackbar.
 */
package com.bravivo.simmotorista.telas.corridaativa

import androidx.compose.material3.SnackbarHostState
import com.google.android.gms.maps.model.LatLng
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun dispararSOS(snackbarHostState: SnackbarHostState, uid: String, corridaId: String, motoristaLoc: LatLng?) {
    try {
        val alerta = buildJsonObject {
            put("usuario_id", uid)
            put("usuario_tipo", "MOTORISTA")
            put("corrida_id", corridaId)
            // Coordinates are added only when a location is known; otherwise the row has no
            // latitude or longitude.
            motoristaLoc?.let {
                put("latitude", it.latitude)
                put("longitude", it.longitude)
            }
        }
        SupabaseClient.client.from("alertas_seguranca").insert(listOf(alerta))
        snackbarHostState.showSnackbar("SOS ENVIADO! Central e autoridades notificadas.")
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("Erro ao enviar SOS. Tente novamente!")
    }
}
