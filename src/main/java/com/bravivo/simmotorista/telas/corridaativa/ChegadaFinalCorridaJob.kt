/*
 * Finishes a ride at the final stop. It first marks the phase locally and moves each passenger not
 * in a closed boarding state to awaiting rating. It then sets status CONCLUIDA in the Supabase
 * request table, the legacy table and the Firestore ride document, and only then raises the
 * confirmation flag. The view model's phase and error fields, the snapshot list and the flag are
 * shared with the screen.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private class ChegadaFinalCorridaJob(
    private val viewModel: DetalhesCorridaViewModel,
    private val embarquesStateList: SnapshotStateList<PassageiroReservaInfo>,
    private val db: FirebaseFirestore,
    private val corridaId: String,
    private val mostrarConfirmacaoFinalizacao: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val faseAnterior = viewModel.faseNavegacaoAtual
        try {
            // The local phase is set before any remote call; a failed request update restores it.
            viewModel.faseNavegacaoAtual = "CONCLUIDA_LOCALMENTE"

            val pendentesFinalizacao = embarquesStateList.filter {
                it.statusEmbarque != "VIAGEM_CONCLUIDA_PASSAGEIRO" &&
                    it.statusEmbarque != "VIAGEM_CANCELADA" &&
                    it.statusEmbarque != "MOTORISTA_AVALIOU_PASSAGEIRO"
            }
            // Each per-passenger remote update is launched on the given scope and not awaited, so
            // the list change and the table updates below proceed without waiting for it.
            pendentesFinalizacao.forEach { pendente ->
                scope.launch {
                    atualizarStatusEmbarqueReserva(pendente, corridaId)
                }
                // The entry is looked up by passenger id so the replacement lands in its current
                // slot; an id no longer present leaves the list unchanged.
                val idx = embarquesStateList.indexOfFirst { it.passageiroId == pendente.passageiroId }
                if (idx != -1) {
                    // Assigning a copied element through the list setter, rather than mutating it,
                    // is what lets the snapshot list notify Compose readers.
                    embarquesStateList[idx] = embarquesStateList[idx].copy(
                        statusEmbarque = "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO"
                    )
                }
            }

            // If the request update throws, the rest is skipped and the error shows instead of the
            // confirmation. The legacy table may be missing, so its failure is only logged and
            // Firestore is still marked.
            try {
                atualizarStatus("solicitacoes_corridas")
                try {
                    atualizarStatus("corridas")
                } catch (e: Exception) {
                    Log.w("DetalhesCorrida", "Aviso: Falha ao atualizar tabela 'corridas' (pode não existir): ${e.message}")
                }
                db.collection("corridas").document(corridaId).update("status", "CONCLUIDA")
            } catch (e: Exception) {
                Log.w("DetalhesCorrida", "Erro ao marcar corrida como concluída: ${e.message}")
                viewModel.erroMensagemGlobal = "Erro ao finalizar: ${e.message}"
                viewModel.faseNavegacaoAtual = faseAnterior
                return
            }

            // Reached only when the request-table update did not throw.
            mostrarConfirmacaoFinalizacao.value = true
        } catch (e: Exception) {
            // Other exceptions are only logged: the phase stays CONCLUIDA_LOCALMENTE and no
            // confirmation is shown.
            Log.e("DetalhesCorrida", "Erro ao processar chegada final: ${e.message}")
        }
    }

    /**
     * Atualiza apenas o `status` da corrida no Supabase.
     */
    private suspend fun atualizarStatus(tabela: String) {
        // Both tables get the same payload, and the id filter restricts it to this ride's row.
        SupabaseClient.client.from(tabela)
            .update(buildJsonObject { put("status", "CONCLUIDA") }) {
                filter { eq("id", corridaId) }
            }
    }
}
