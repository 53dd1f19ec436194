/*
 * Ends an active ride in order: it sets the local navigation phase, launches per-passenger updates
 * without waiting for them, and rewrites the in-memory passenger list. It then runs two ride-level
 * updates in sequence and raises the confirmation flag only after both return.
 */
package com.bravivo.simmotorista.telas.corridaativa

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.bravivo.simmotorista.network.SupabaseClient

import io.github.jan.supabase.postgrest.from

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Conclui a corrida: marca os passageiros pendentes como aguardando avaliação e
 * atualiza as tabelas 'solicitacoes_corridas' e 'corridas'. A confirmação só é
 * exibida se ambas as atualizações tiverem sucesso.
 */
private suspend fun CoroutineScope.finalizarCorridaAtiva(
    viewModel: DetalhesCorridaViewModel,
    embarquesStateList: SnapshotStateList<PassageiroReservaInfo>,
    corridaId: String,
    mostrarConfirmacaoFinalizacao: MutableState<Boolean>,
) {
    try {
        // The phase is set before any network call, so it keeps this value even if a later update
        // throws and the function returns early.
        viewModel.faseNavegacaoAtual = "CONCLUIDA_LOCALMENTE"

        embarquesStateList.forEach { embarque ->
            if (embarque.statusEmbarque == "EMBARCADO" || embarque.statusEmbarque == "A_BORDO_VIAGEM_FINAL") {
                // Launched as a child coroutine and not awaited, so its result has no effect on
                // whether the confirmation appears.
                launch { marcarDesembarquePassageiro(embarque, corridaId) }
            }
        }

        embarquesStateList
            .filter {
                // Rows that are already concluded, cancelled or rated are skipped. Every other
                // status, including the boarded rows handled above, moves to awaiting evaluation.
                it.statusEmbarque != "VIAGEM_CONCLUIDA_PASSAGEIRO" &&
                it.statusEmbarque != "VIAGEM_CANCELADA" &&
                it.statusEmbarque != "MOTORISTA_AVALIOU_PASSAGEIRO"
            }
            .forEach { pendente ->
                launch {
                    // A failure here is swallowed, so it stops neither the other passengers nor
                    // the ride-level updates below.
                    try {
                        SupabaseClient.client.from("reservas").update(
                            buildJsonObject { put("status_embarque", "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO") }
                        ) {
                            filter {
                                eq("id", pendente.passageiroId)
                                eq("corrida_id", corridaId)
                            }
                        }
                    } catch (_: Exception) { }
                }
                // The local row changes right away, whatever the remote update's outcome.
                // Replacing the element with a copy is what makes the state list register the
                // change.
                val idx = embarquesStateList.indexOfFirst { it.passageiroId == pendente.passageiroId }
                if (idx != -1) {
                    embarquesStateList[idx] = embarquesStateList[idx].copy(statusEmbarque = "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO")
                }
            }

        // If either update throws, the function returns without confirmation, but the local list
        // and phase changes above remain.
        SupabaseClient.client.from("solicitacoes_corridas").update(
            buildJsonObject { put("status", "CONCLUIDA"); put("desembarque_longe", true) }
        ) { filter { eq("id", corridaId) } }

        SupabaseClient.client.from("corridas").update(buildJsonObject { put("status", "CONCLUIDA") }) {
            filter { eq("id", corridaId) }
        }
    } catch (_: Exception) {
        return
    }
    try {
        mostrarConfirmacaoFinalizacao.value = true
    } catch (_: Exception) { }
}
