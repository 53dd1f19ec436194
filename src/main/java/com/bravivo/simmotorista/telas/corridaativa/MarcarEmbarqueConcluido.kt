/*
 * Records a boarding by first writing EMBARCADO to the reservas row and then EM_ANDAMENTO to the
 * solicitacoes_corridas row. It then mirrors the change in the in-memory list and picks the view
 * model's next step. A failed write returns early, which leaves the list and the phase untouched.
 */
package com.bravivo.simmotorista.telas.corridaativa

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.bravivo.simmotorista.network.SupabaseClient

import io.github.jan.supabase.postgrest.from

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun marcarEmbarqueConcluido(
    embarquesStateList: SnapshotStateList<PassageiroReservaInfo>,
    viewModel: DetalhesCorridaViewModel,
    alvoId: String,
    corridaId: String
) {
    try {
        SupabaseClient.client.from("reservas").update(buildJsonObject {
            put("status_embarque", "EMBARCADO")
            put("embarque_longe", true)
        }) {
            filter {
                eq("corrida_id", corridaId)
                eq("id", alvoId)
            }
        }
        SupabaseClient.client.from("solicitacoes_corridas").update(buildJsonObject {
            put("status", "EM_ANDAMENTO")
            put("embarque_longe", true)
        }) {
            filter {
                eq("id", corridaId)
            }
        }
    } catch (e: Exception) { return }

    val todosEmbarcados = try {
        val idx = embarquesStateList.indexOfFirst { it.passageiroId == alvoId }
        // When alvoId is not in the list, nothing is replaced, but the check below still runs.
        if (idx != -1) embarquesStateList[idx] = embarquesStateList[idx].copy(statusEmbarque = "EMBARCADO")
        // For example, [alvo, X=EMBARCADO] yields true, while X=BUSCANDO yields false and so leads
        // to definirProximoAlvo.
        embarquesStateList.filter {
            it.passageiroId != alvoId &&
            (it.statusEmbarque == "AGUARDANDO" || it.statusEmbarque == "BUSCANDO" || it.statusEmbarque == "PROXIMO_EMBARQUE")
        }.isEmpty()
    } catch (e: Exception) { return }

    try {
        if (todosEmbarcados) {
            viewModel.faseNavegacaoAtual = "AGUARDANDO_INICIO_VIAGEM_FINAL"
        } else {
            viewModel.definirProximoAlvo(alvoId)
        }
    } catch (e: Exception) {}
}
