/*
 * Launches one coroutine in the given scope that reads three Supabase tables for the driver, one
 * after another, and writes the results into the caller's Compose states. The motoristas row fills
 * motoristaData. Recargas with status PENDENTE fill recargasPendentes. Every other recarga is
 * merged with every affiliate earnings row into historicoTransacoes, newest first. A failure at
 * any read stops the remaining steps and is only logged. isLoading is set to false whatever the
 * outcome.
 */
package com.bravivo.simmotorista.telas.carteira

import android.util.Log
import androidx.compose.runtime.MutableState
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.abs

/**
 * Recarrega a carteira: o perfil do motorista (com o saldo), as recargas pendentes e o histórico
 * feito das demais recargas e dos ganhos de afiliado; isLoading é liberado ao fim.
 */
internal fun loadWalletData(
    motoristaId: String,
    scope: CoroutineScope,
    motoristaData: MutableState<MotoristaSupabase?>,
    recargasPendentes: MutableState<List<RecargaSupabase>>,
    historicoTransacoes: MutableState<List<Transacao>>,
    isLoading: MutableState<Boolean>
) {
    scope.launch {
        try {
            val client = SupabaseClient.client
            // firstOrNull means a driver id with no row sets motoristaData to null instead of
            // failing.
            motoristaData.value = client.from("motoristas")
                .select { filter { eq("id", motoristaId) } }
                .decodeList<MotoristaSupabase>().firstOrNull()

            val recargas = client.from("recargas")
                .select { filter { eq("id_motorista", motoristaId) } }
                .decodeList<RecargaSupabase>()
            // Sorted by the data_hora text, newest first. A missing timestamp counts as the empty
            // string, so it sorts last.
            recargasPendentes.value = recargas.filter { it.status == "PENDENTE" }
                .sortedByDescending { it.data_hora ?: "" }

            // Recargas já processadas entram como crédito
            val transacoesRecarga = recargas.filter { it.status != "PENDENTE" }.map { recarga ->
                Transacao(
                    id = "recarga_${recarga.id}",
                    titulo = "Recarga",
                    descricao = listOfNotNull(recarga.forma_pagamento, recarga.status).joinToString(" • "),
                    valor = recarga.valor ?: 0.0,
                    data = recarga.data_hora ?: "",
                    tipo = TipoTransacao.ENTRADA
                )
            }

            // Comissões e taxas; um valor negativo (ex.: TAXA_PLATAFORMA) é uma saída
            val transacoesGanhos = client.from("historico_ganhos_afiliados")
                .select { filter { eq("motorista_id", motoristaId) } }
                .decodeList<JsonObject>().map { row ->
                    val valor = row["valor"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    val nivel = row["nivel"]?.jsonPrimitive?.intOrNull
                    // The ganho_ and recarga_ prefixes keep ids from the two tables apart in the
                    // merged list. The sign picks the type and abs keeps the amount positive. For
                    // example, valor -12.5 becomes a SAIDA of 12.5, while a missing valor becomes
                    // an ENTRADA of 0.0. Without nivel the description is empty.
                    Transacao(
                        id = "ganho_${row["id"]?.jsonPrimitive?.contentOrNull}",
                        titulo = (row["tipo"]?.jsonPrimitive?.contentOrNull ?: "GANHO").replace("_", " "),
                        descricao = if (nivel != null) "Nível $nivel" else "",
                        valor = abs(valor),
                        data = row["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
                        tipo = if (valor < 0) TipoTransacao.SAIDA else TipoTransacao.ENTRADA
                    )
                }

            // The dates are compared as text, so the order follows time only while both tables use
            // the same sortable format. Rows without a date go last.
            historicoTransacoes.value = (transacoesRecarga + transacoesGanhos).sortedByDescending { it.data }
        } catch (e: Exception) {
            // States assigned before the failing step keep their new values, and later ones keep
            // their old ones.
            Log.e("Carteira", "Erro ao carregar carteira: ${e.message}")
        } finally {
            // Runs after success and after failure alike, so the loading indicator never stays on.
            isLoading.value = false
        }
    }
}
