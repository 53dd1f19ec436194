package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Responsável por finalizar a corrida:
 * - seleciona os passageiros ainda pendentes
 * - marca esses passageiros como concluídos, aguardando avaliação
 * - atualiza solicitacoes_corridas e corridas para "CONCLUIDA"
 * - ajusta UI (mostrarConfirmacaoFinalizacao).
 */
suspend fun CoroutineScope.finalizarChegadaFinal(
    viewModel: DetalhesCorridaViewModel,
    embarquesStateList: SnapshotStateList<PassageiroReservaInfo>,
    corridaId: String,
    mostrarConfirmacaoFinalizacao: MutableState<Boolean>
) {
    val faseAnterior = viewModel.faseNavegacaoAtual
    try {
        // Marca fase navegação atual local
        viewModel.faseNavegacaoAtual = "CONCLUIDA_LOCALMENTE"

        // Atualiza status local dos passageiros ainda pendentes
        embarquesStateList.filter {
            // Passengers already concluded, cancelled or rated are skipped, so calling this again
            // does not overwrite those states.
            it.statusEmbarque != "VIAGEM_CONCLUIDA_PASSAGEIRO" &&
            it.statusEmbarque != "VIAGEM_CANCELADA" &&
            it.statusEmbarque != "MOTORISTA_AVALIOU_PASSAGEIRO"
        }.forEach { embarque ->

            // Atualiza no Supabase
            launch {
                // Each passenger update runs in its own child coroutine of the receiver scope;
                // this function does not wait for them, so the ride can be marked CONCLUIDA before
                // the passenger rows are written.
                atualizarStatusViagemConcluida(embarque, corridaId)
            }

            // Atualiza localmente (lista observada pela UI)
            val index = embarquesStateList.indexOfFirst { it.passageiroId == embarque.passageiroId }
            // The filter result is a copy, so the live list is searched again by passageiroId; -1
            // means the entry was removed meanwhile.
            if (index != -1) {
                embarquesStateList[index] =
                    embarquesStateList[index].copy(statusEmbarque = "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO")
            }
        }

        // Atualiza status na solicitação de corrida
        val updateSolicitacao = buildJsonObject {
            put("status", "CONCLUIDA")
        }
        // The ride id is also used as the id of the solicitacoes_corridas row.
        SupabaseClient.client.from("solicitacoes_corridas")
            .update(updateSolicitacao) {
                filter {
                    eq("id", corridaId)
                }
            }

        // Atualiza status na corrida
        val updateCorrida = buildJsonObject {
            put("status", "CONCLUIDA")
        }
        // This runs only if the solicitation update did not throw.
        SupabaseClient.client.from("corridas")
            .update(updateCorrida) {
                filter {
                    eq("id", corridaId)
                }
            }

        // Confirma na UI que a finalização foi feita
        mostrarConfirmacaoFinalizacao.value = true

    } catch (e: Exception) {
        Log.e("DetalhesCorrida", "Erro ao processar chegada final: ${e.message}")
        // The ride wasn't marked as finished: no confirmation; the error shows and the earlier
        // phase comes back, so the arrival can be sent again.
        viewModel.erroMensagemGlobal = "Erro ao finalizar: ${e.message}"
        viewModel.faseNavegacaoAtual = faseAnterior
    }
}
