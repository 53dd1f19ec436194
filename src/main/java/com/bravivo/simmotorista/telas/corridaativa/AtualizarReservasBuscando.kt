/*
 * Sets the Supabase `reservas` row matching both the ride and the reservation to `status_embarque`
 * BUSCANDO, and logs any failure instead of throwing it to the caller.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun atualizarReservasBuscando(corridaId: String, alvoId: String) {
    try {
        SupabaseClient.client.from("reservas").update(
            buildJsonObject { put("status_embarque", "BUSCANDO") }
        ) {
            // Both equality filters must hold, so a reservation id belonging to another ride
            // updates no row.
            filter {
                eq("corrida_id", corridaId)
                eq("id", alvoId)
            }
        }
    } catch (e: Exception) {
        Log.e("DetalhesCorrida", "Erro ao marcar a reserva como BUSCANDO: ${e.message}")
    }
}
