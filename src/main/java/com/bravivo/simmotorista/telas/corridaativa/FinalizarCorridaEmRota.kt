/*
 * Sets a ride to EM_ROTA_FINAL, first in the Supabase `corridas` table and then in the Firestore
 * `corridas` document with the same id.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun finalizarCorridaEmRota(db: FirebaseFirestore, corridaId: String) {
    try {
        SupabaseClient.client.from("corridas").update(
            buildJsonObject { put("status", "EM_ROTA_FINAL") }
        ) { filter { eq("id", corridaId) } }
    } catch (e: Exception) {
        Log.e("DetalhesCorrida", "Erro ao marcar a corrida EM_ROTA_FINAL: ${e.message}")
        // Stopping here means a failed Supabase update leaves Firestore unwritten by this
        // function.
        return
    }
    try {
        db.collection("corridas").document(corridaId).update("status", "EM_ROTA_FINAL")
    } catch (e: Exception) {}
}
