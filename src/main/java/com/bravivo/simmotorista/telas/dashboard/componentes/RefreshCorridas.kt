package com.bravivo.simmotorista.telas.dashboard.componentes

import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads, in scope, the driver's rides that are not concluded or cancelled, each with its
 * reservations (join). isLoading is set for the duration; on failure the list keeps its old value.
 */
internal fun refreshCorridas(
    user: FirebaseUser,
    scope: CoroutineScope,
    corridas: MutableState<List<MinhaCorridaSupabase>>,
    isLoading: MutableState<Boolean>
) {
    scope.launch {
        isLoading.value = true
        try {
            // "*, reservas(*)" embeds each ride's related reservas rows, so one request fills
            // MinhaCorridaSupabase with its reservations.
            corridas.value = SupabaseClient.client.from("corridas").select(Columns.raw("*, reservas(*)")) {
                filter {
                    eq("motorista_id", user.uid)
                    // The filters are combined with AND, so a ride in any of the three final
                    // statuses is left out.
                    neq("status", "CONCLUIDA")
                    neq("status", "CANCELADA")
                    neq("status", "CANCELADA_MOTORISTA")
                }
            }.decodeList<MinhaCorridaSupabase>()
        } catch (e: Exception) {
            Log.e("MinhasCorridas", "Erro ao carregar corridas: ${e.message}")
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on.
            isLoading.value = false
        }
    }
}
