/*
 * Decides, on each call, whether the driver must be sent to a ride in progress or whether the
 * panel shows an active lotação. It queries solicitacoes_corridas first and then corridas, both
 * filtered by motorista_id and status. The first in-progress match opens detalhesCorrida. Only
 * when neither table has one is lotacaoAtivaData refreshed, from lotacaoAtivaMap, with
 * lastVagasUpdateTime marking recent local seat edits. Errors are only logged and leave both
 * states unchanged.
 */
package com.bravivo.simmotorista.telas.dashboard

import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.componentes.SolicitacaoSupabase
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A ride of this driver in progress (EM_ANDAMENTO or EM_ROTA_FINAL) opens its details. Otherwise
 * an active lotação fills lotacaoAtivaData, and none clears it.
 */
internal suspend fun checkActiveRide(
    navController: NavController,
    uid: String,
    lastVagasUpdateTime: MutableLongState,
    lotacaoAtivaData: MutableState<Map<String, Any?>?>
) {
    try {
        // The or block groups the status checks, so the filter is motorista_id AND (either
        // status).
        val solicitacaoAtiva = SupabaseClient.client.from("solicitacoes_corridas").select {
            filter {
                eq("motorista_id", uid)
                or {
                    eq("status", "EM_ANDAMENTO")
                    eq("status", "EM_ROTA_FINAL")
                }
            }
        }.decodeList<SolicitacaoSupabase>().firstOrNull()
        if (solicitacaoAtiva != null) {
            navController.navigate("detalhesCorrida/${solicitacaoAtiva.id}")
            // Returning here skips the corridas query, so the lotação state is left as it was.
            return
        }

        val corridas = SupabaseClient.client.from("corridas").select {
            filter {
                eq("motorista_id", uid)
                or {
                    eq("status", "EM_ANDAMENTO")
                    eq("status", "EM_ROTA_FINAL")
                    eq("status", "LOTACAO_ATIVA")
                }
            }
        }.decodeList<JsonObject>()
        // LOTACAO_ATIVA rows are passed over, so a ride in progress wins over a lotação. A row
        // with no status also counts as in progress.
        val corridaAtiva = corridas.firstOrNull { it["status"]?.jsonPrimitive?.contentOrNull != "LOTACAO_ATIVA" }
        if (corridaAtiva != null) {
            navController.navigate("detalhesCorrida/${corridaAtiva["id"]?.jsonPrimitive?.content}")
            return
        }

        // If no row passed the check above, every row is LOTACAO_ATIVA, so the first one is taken
        // as the lotação.
        val lotacao = corridas.firstOrNull()
        if (lotacao == null) {
            lotacaoAtivaData.value = null
            // Resetting the timestamp keeps a later lotação from inheriting an old local seat
            // count.
            lastVagasUpdateTime.longValue = 0L
            return
        }
        val dados = lotacaoAtivaMap(lotacao)
        val atual = lotacaoAtivaData.value
        // A seat change made here in the last 3 s may not have reached the row yet, so the local
        // count is kept.
        lotacaoAtivaData.value = if (atual != null && atual["id"] == dados["id"] &&
            System.currentTimeMillis() - lastVagasUpdateTime.longValue < 3000
        ) {
            // For example, with the same id, local vagas 2 set 1.5 s ago and a server value of 3,
            // the panel keeps 2. After 3 s the server value wins.
            dados + ("vagas" to atual["vagas"])
        } else {
            dados
        }
    } catch (e: Exception) {
        Log.e("DashboardActiveRide", "Erro ao verificar corrida ativa: ${e.message}")
    }
}

/**
 * The lotação state from a corridas row, with the keys the panel reads; the letreiro is the
 * destino column.
 */
internal fun lotacaoAtivaMap(row: JsonObject): Map<String, Any?> {
    // vagas falls back to vagas_totais and then to 0. For example, vagas null with vagas_totais 4
    // gives vagas 4, while vagas_totais itself stays nullable.
    val vagasTotais = row["vagas_totais"]?.jsonPrimitive?.intOrNull
    return mapOf(
        "id" to (row["id"]?.jsonPrimitive?.contentOrNull ?: ""),
        "letreiro" to (row["destino"]?.jsonPrimitive?.contentOrNull ?: ""),
        "via" to (row["via"]?.jsonPrimitive?.contentOrNull ?: ""),
        "vagas" to (row["vagas"]?.jsonPrimitive?.intOrNull ?: vagasTotais ?: 0),
        "vagas_totais" to vagasTotais,
        "valor" to (row["valor_total"]?.jsonPrimitive?.doubleOrNull ?: 0.0),
        "rota_polyline" to row["rota_polyline"]?.jsonPrimitive?.contentOrNull,
        "destino_lat" to row["destino_lat"]?.jsonPrimitive?.doubleOrNull,
        "destino_lng" to row["destino_lng"]?.jsonPrimitive?.doubleOrNull
    )
}
