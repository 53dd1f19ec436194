package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.runtime.MutableState
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun finalizarLotacao(
    id: String,
    lotacaoAtivaData: MutableState<Map<String, Any?>?>,
    showLotacaoPanel: MutableState<Boolean>,
) {
    try {
        // Marks the trip row as CONCLUIDA. The filter limits the update to the row whose id
        // matches.
        SupabaseClient.client.from("corridas").update(
            buildJsonObject { put("status", "CONCLUIDA") },
        ) {
            filter { eq("id", id) }
        }
        // The panel closes only once the trip is stored as finished; after a failure it stays,
        // so ending it can be tried again.
        lotacaoAtivaData.value = null
        showLotacaoPanel.value = false
    } catch (e: Exception) {
        android.util.Log.e("EncerrarLotacao", "Erro ao finalizar: ${e.message}")
    }
}
