package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.utils.RideManager

import io.github.jan.supabase.postgrest.from

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Marks a ride as driver en route in three stores in turn and returns whether it was marked. A
 * failure on the request table stops here with a toast; the legacy table and Firestore failures
 * are only logged, and the later writes and the target reset still run.
 */
suspend fun atualizarStatusMotoristaACaminho(
    corridaId: String,
    db: FirebaseFirestore,
    viewModel: DetalhesCorridaViewModel,
    context: Context,
    auth: FirebaseAuth,
    motoristaLoc: LatLng?
): Boolean {
    try {
        Log.d("DetalhesCorrida", "Atualizando status da corrida para MOTORISTA_A_CAMINHO...")
        
        // Atualização na tabela solicitacoes_corridas (Supabase)
        try {
            Log.d("DetalhesCorrida", "Tentando update em solicitacoes_corridas para ID: $corridaId")
            SupabaseClient.client.from("solicitacoes_corridas").update(buildJsonObject {
                put("status", "MOTORISTA_A_CAMINHO")
                // With no signed-in user this writes an empty string as motorista_id rather than
                // skipping the field.
                put("motorista_id", auth.currentUser?.uid ?: "")
                // Coordinates are sent only when a location is known; otherwise any stored
                // position is left unchanged.
                if (motoristaLoc != null) {
                    put("motorista_lat", motoristaLoc.latitude)
                    put("motorista_lng", motoristaLoc.longitude)
                }
            }) {
                filter { eq("id", corridaId) }
            }
        } catch (e: Exception) {
            Log.e("DetalhesCorrida", "Erro ao atualizar solicitacoes_corridas: ${e.message}")
            throw e
        }

        // Tenta atualizar também a tabela legada 'corridas' (Supabase); uma falha só é registrada
        try {
            // Same status and position as above, but motorista_id is not written to this table.
            SupabaseClient.client.from("corridas").update(buildJsonObject {
                put("status", "MOTORISTA_A_CAMINHO")
                if (motoristaLoc != null) {
                    put("motorista_lat", motoristaLoc.latitude)
                    put("motorista_lng", motoristaLoc.longitude)
                }
            }) {
                filter { eq("id", corridaId) }
            }
        } catch (e: Exception) {
            Log.w("DetalhesCorrida", "Aviso: Falha ao atualizar tabela 'corridas' (pode não existir): ${e.message}")
        }

        // Tentamos atualizar o Firestore; uma falha aqui não interrompe o fluxo
        try {
            // The update call itself is what can throw here; no result is awaited, so this catch
            // does not see whether the document was found.
            db.collection("corridas").document(corridaId)
                .update("status", "MOTORISTA_A_CAMINHO")
        } catch (e: Exception) {
            Log.w("DetalhesCorrida", "Aviso: Documento não encontrado no Firestore (Normal se for corrida do Supabase)")
        }

            Log.d("DetalhesCorrida", "Status atualizado. Chamando definirProximoAlvo.")
            
            // Marca a corrida como ignorada no RideManager
            RideManager.ignoreRide(corridaId)
            // Runs once the request is marked, even if the legacy table or Firestore failed.
            viewModel.definirProximoAlvo(null)
            return true

        
    } catch (e: Exception) {
        Log.e("DetalhesCorrida", "Erro ao iniciar busca: ${e.message}")
        // Shows a toast from this function, so the call must come from a context where a toast can
        // be shown.
        Toast.makeText(context, "Erro ao iniciar: ${e.message}", Toast.LENGTH_LONG).show()
        return false
    }
}
