package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Marks the passenger's reservation as boarded and moves the ride to EM_ANDAMENTO in both stores.
 * Errors are logged and never rethrown to the caller; a failed reservation update leaves the ride
 * status as it was.
 */
suspend fun sincronizarEmbarqueBanco(
    alvoId: String,
    db: FirebaseFirestore,
    corridaId: String
) {
    try {
        Log.d("DetalhesCorrida", "Sync Banco - Cheguei para passageiro $alvoId")
        
        SupabaseClient.client.from("reservas").update(buildJsonObject {
            put("status_embarque", "EMBARCADO")
        }) {
            filter {
                eq("corrida_id", corridaId)
                eq("id", alvoId) 
            }
        }

        // If this or the update above throws, the Firestore update below is skipped and the outer
        // catch logs it.
        SupabaseClient.client.from("solicitacoes_corridas").update(buildJsonObject {
            put("status", "EM_ANDAMENTO")
        }) {
            filter { eq("id", corridaId) }
        }
        
        try {
            // The returned Task is not awaited. Only synchronous exceptions reach this catch.
            db.collection("corridas").document(corridaId).update("status", "EM_ANDAMENTO")
        } catch (e: Exception) {}
    } catch (e: Exception) {
        Log.e("DetalhesCorrida", "Erro DB Sync: ${e.message}")
    }
}
