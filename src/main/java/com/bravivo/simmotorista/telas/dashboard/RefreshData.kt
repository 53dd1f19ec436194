/*
 * Runs three Supabase reads one after another in a single coroutine on the caller's scope: the
 * noticias table, the motoristas row whose id is the Firebase uid, and this driver's corridas row
 * with status LOTACAO_ATIVA. Results go into Compose state holders owned by the caller, or through
 * a callback, so the UI recomposes when each part lands.
 */
package com.bravivo.simmotorista.telas.dashboard

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Reloads the dashboard data in scope: the news (newest first), the driver's row and the active
 * lotação, reported as null when there is none. Each part fails on its own and keeps its old value.
 */
internal fun refreshData(
    user: FirebaseUser,
    scope: CoroutineScope,
    noticias: SnapshotStateList<NoticiaSupabase>,
    onLotacaoDataChange: (Map<String, Any?>?) -> Unit,
    userData: MutableState<MotoristaSupabase?>
) {
    // The three blocks run in sequence, so the profile waits for the news read and the lotação
    // waits for both.
    scope.launch {
        try {
            val lista = SupabaseClient.client.from("noticias").select().decodeList<NoticiaSupabase>()
            // The list is cleared only after decoding succeeds, so a failed read never leaves it
            // empty.
            noticias.clear()
            noticias.addAll(lista.sortedByDescending { it.created_at ?: "" })
        } catch (e: Exception) {
            Log.e("HomeFeed", "Erro ao carregar notícias: ${e.message}")
        }

        try {
            // When no row matches, userData keeps its previous value instead of becoming null.
            SupabaseClient.client.from("motoristas").select {
                filter { eq("id", user.uid) }
            }.decodeList<MotoristaSupabase>().firstOrNull()?.let { userData.value = it }
        } catch (e: Exception) {
            Log.e("HomeFeed", "Erro ao carregar perfil: ${e.message}")
        }

        try {
            val lotacao = SupabaseClient.client.from("corridas").select {
                filter {
                    eq("motorista_id", user.uid)
                    eq("status", "LOTACAO_ATIVA")
                }
            }.decodeList<JsonObject>().firstOrNull()
            // An empty result reports null, so the caller can clear a lotação that ended; a found
            // row is converted by lotacaoAtivaMap.
            onLotacaoDataChange(lotacao?.let { lotacaoAtivaMap(it) })
        } catch (e: Exception) {
            Log.e("HomeFeed", "Erro ao carregar lotação: ${e.message}")
        }
    }
}
