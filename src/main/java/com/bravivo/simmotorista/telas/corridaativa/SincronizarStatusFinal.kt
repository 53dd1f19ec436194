/*
 * Sets a ride's status to EM_ROTA_FINAL in two Supabase tables, then in its Firestore document,
 * all keyed by the same ride id.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun sincronizarStatusFinal(
    db: FirebaseFirestore,
    corridaId: String
) {
    // If either Supabase update throws, the later writes are skipped and the error is only logged.
    try {
        SupabaseClient.client.from("solicitacoes_corridas").update(buildJsonObject {
            put("status", "EM_ROTA_FINAL")
        }) {
            filter { eq("id", corridaId) }
        }
        SupabaseClient.client.from("corridas").update(buildJsonObject {
            put("status", "EM_ROTA_FINAL")
        }) {
            filter { eq("id", corridaId) }
        }
        
        // The returned Task is not awaited, so the catch below does not see its result.
        db.collection("corridas").document(corridaId)
            .update("status", "EM_ROTA_FINAL")
        
    } catch (e: Exception) {
        Log.w("DetalhesCorrida", "Erro ao sincronizar status final: ${e.message}")
    }
}
