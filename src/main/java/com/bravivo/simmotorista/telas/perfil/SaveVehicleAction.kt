/*
 * Copies a vehicle's fields onto the driver's Firestore document, mirrors some of them to the
 * Supabase motoristas row, then reloads the driver data into shared state. Invoking it only
 * launches a coroutine in the given scope and returns at once. The Firestore write comes first; if
 * it throws, nothing after it runs.
 */
package com.bravivo.simmotorista.telas.perfil

import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class SaveVehicleAction(
    private val scope: CoroutineScope,
    private val veiculo: Map<String, Any>,
    private val db: FirebaseFirestore,
    private val targetId: String,
    private val motoristaData: MutableState<Map<String, Any>?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            db.collection("motoristas").document(targetId)
                .update(mapOf(
                    "marca" to veiculo["marca"],
                    "modelo" to veiculo["modelo"],
                    "placa" to veiculo["placa"],
                    "cor" to veiculo["cor"],
                    "ano" to veiculo["ano"],
                    "fotoVeiculoUrl" to veiculo["fotoVeiculoUrl"],
                    "documentoVeiculoUrl" to veiculo["documentoVeiculoUrl"],
                    "tipo_veiculo" to (veiculo["tipo_veiculo"] as? String ?: "CARRO")
                )).await()
            // Sincronizar também no Supabase
            try {
                // Failures here are only logged, so Supabase can fall behind Firestore without the
                // user seeing an error.
                SupabaseClient.client
                    .from("motoristas")
                    .update(
                        buildJsonObject {
                            // A missing or non-String tipo_veiculo falls back to CARRO, as in the
                            // Firestore write. Missing text fields become empty strings here,
                            // while Firestore receives the raw values, which may be null.
                            put("tipo_veiculo", veiculo["tipo_veiculo"] as? String ?: "CARRO")
                            put("placa", veiculo["placa"] as? String ?: "")
                            put("marca", veiculo["marca"] as? String ?: "")
                            put("modelo", veiculo["modelo"] as? String ?: "")
                        }
                    ) {
                        // Limits the update to the row whose id equals targetId.
                        filter { eq("id", targetId) }
                    }
            } catch (e: Exception) {
                Log.e("PerfilMotorista", "Erro ao sincronizar o veículo no Supabase: ${e.message}")
            }

            // Runs even when the Supabase sync failed, so the screen shows the Firestore state.
            motoristaData.value = db.collection("motoristas").document(targetId).get().await().data
        }
    }
}
