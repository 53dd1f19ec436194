/*
 * Accepts a ride when invoked, in one launched coroutine: it sets status MOTORISTA_A_CAMINHO and
 * the signed-in driver's uid on the Supabase request row, then the status on the Supabase corridas
 * row, then on the Firestore corridas document, and finally hides the ride in RideManager and
 * passes its id to onCorridaSelected. A failure in either Supabase step ends the coroutine before
 * the callback, while Firestore and RideManager failures still let the ride open.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.utils.RideManager

import io.github.jan.supabase.postgrest.from

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.put

class AceitarCorridaAction(
    private val scope: CoroutineScope,
    private val db: FirebaseFirestore,
    private val corrida: MinhaCorridaSupabase,
    private val onCorridaSelected: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // 1. Supabase - tabela SOLICITACOES_CORRIDAS: status e motorista_id
            try {
                SupabaseClient.client.from("solicitacoes_corridas").update(
                    kotlinx.serialization.json.buildJsonObject {
                        put("status", "MOTORISTA_A_CAMINHO")
                        // With no signed-in user, the fallback still writes a motorista_id value
                        // instead of failing the update.
                        put("motorista_id", Firebase.auth.currentUser?.uid ?: "")
                    }
                ) {
                    filter {
                        // Both Supabase updates and the Firestore document use corrida.id, so one
                        // id addresses the ride in all three stores.
                        eq("id", corrida.id)
                    }
                }
            } catch (e: Exception) {
                // Sem a aceitação gravada, a corrida não abre
                return@launch
            }

            // 2. Supabase - tabela CORRIDAS
            try {
                SupabaseClient.client.from("corridas").update(
                    kotlinx.serialization.json.buildJsonObject {
                        put("status", "MOTORISTA_A_CAMINHO")
                    }
                ) {
                    filter { eq("id", corrida.id) }
                }
            } catch (e: Exception) {
                return@launch
            }

            // 3. Firebase - tabela CORRIDAS - apenas status, sem motorista_id
            try {
                // The returned Firestore task is not awaited, so the catch only sees exceptions
                // thrown while starting the update, and step 4 runs without waiting for it.
                db.collection("corridas").document(corrida.id)
                    .update("status", "MOTORISTA_A_CAMINHO")
            } catch (e: Exception) {
            }

            // 4. Ignora a corrida no RideManager e abre a corrida selecionada
            try {
                RideManager.ignoreRide(corrida.id)
                onCorridaSelected(corrida.id)
            } catch (e: Exception) {
                // The callback runs here as well, so the ride opens even when ignoreRide throws.
                onCorridaSelected(corrida.id)
            }
        }
    }
}
