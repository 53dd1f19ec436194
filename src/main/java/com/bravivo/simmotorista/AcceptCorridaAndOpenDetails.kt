package com.bravivo.simmotorista

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Marks the ride MOTORISTA_A_CAMINHO in both tables, then opens its details and clears the pop-up.
 * If the request can't be marked, the pop-up stays and the details don't open.
 */
suspend fun acceptCorridaAndOpenDetails(
    navController: NavHostController,
    id: String,
    corridaLotadaPopUp: MutableState<Map<String, Any>?>
) {
    try {
        SupabaseClient.client
            .from("solicitacoes_corridas")
            .update(
                buildJsonObject {
                    put("status", "MOTORISTA_A_CAMINHO")
                    // Without a signed-in user an empty driver id is written.
                    put("motorista_id", FirebaseAuth.getInstance().currentUser?.uid ?: "")
                }
            ) {
                filter { eq("id", id) }
            }
    } catch (_: Exception) {
        return
    }

    // A failure on the legacy table is ignored, as elsewhere
    try {
        SupabaseClient.client
            .from("corridas")
            .update(
                buildJsonObject {
                    put("status", "MOTORISTA_A_CAMINHO")
                }
            ) {
                filter { eq("id", id) }
            }
    } catch (_: Exception) {
    }

    try {
        navController.navigate("detalhesCorrida/$id")
        corridaLotadaPopUp.value = null
    } catch (_: Exception) {
        // A second navigation to the same route runs if the first one throws; if it throws again,
        // the exception is passed to the caller.
        navController.navigate("detalhesCorrida/$id")
        corridaLotadaPopUp.value = null
    }
}
