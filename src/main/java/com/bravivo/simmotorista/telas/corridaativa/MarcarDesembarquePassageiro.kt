/*
 * Sets desembarque_longe to true on the reservas row that matches both the passenger's id and the
 * given corridaId, in a single Supabase update.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import com.bravivo.simmotorista.network.SupabaseClient

import io.github.jan.supabase.postgrest.from

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun marcarDesembarquePassageiro(
    info: PassageiroReservaInfo,
    corridaId: String
) {
    // Failures are only logged; callers get no signal when the flag was not written.
    try {
        SupabaseClient.client
            .from("reservas")
            .update(buildJsonObject {
                put("desembarque_longe", true)
            }) {
                // Both conditions apply together, so a row with this id but another corrida_id
                // stays unchanged.
                filter {
                    eq("id", info.passageiroId)
                    eq("corrida_id", corridaId)
                }
            }
    } catch (e: Exception) {
        Log.e("DetalhesCorrida", "Erro ao marcar o desembarque: ${e.message}")
    }
}
