package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Processa o evento "CHEGUEI" localmente e no Banco de Dados.
 */
suspend fun CoroutineScope.processarCheguei(
    passageiroAlvoId: String?,
    embarquesStateList: SnapshotStateList<PassageiroReservaInfo>,
    viewModel: DetalhesCorridaViewModel,
    context: Context,
    db: FirebaseFirestore,
    corridaId: String
) {
    try {
        // Proteção contra nulo logo no início
        val alvoId = passageiroAlvoId ?: return

        Log.d("DetalhesCorrida", "Processando CHEGUEI para: $alvoId")

        // 1. ATUALIZA UI LOCALMENTE (Imediato)
        val pIndex = embarquesStateList.indexOfFirst { it.passageiroId == alvoId }
        if (pIndex != -1) {
            // Replacing the element, not mutating it, is what makes the snapshot list notify
            // Compose to recompose.
            embarquesStateList[pIndex] = embarquesStateList[pIndex].copy(statusEmbarque = "EMBARCADO")
        }

        // 2. Atualiza Firestore em background (não trava a UI)
        launch {
            // Runs in the receiver scope, so an exception thrown inside this block is not caught
            // by the surrounding try.
            sincronizarEmbarqueBanco(alvoId, db, corridaId)
        }

        // 3. VERIFICA SE TODOS JÁ SUBIRAM
        val restantes = embarquesStateList.filter {
            // Excluding the target also covers the case where it was not found in the list, so its
            // stale pending status does not block the final route.
            it.passageiroId != alvoId && // Não conta o que acabou de subir se ele ainda constar como pendente
                    (it.statusEmbarque == "AGUARDANDO" || it.statusEmbarque == "BUSCANDO" || it.statusEmbarque == "PROXIMO_EMBARQUE")
        }

        // An empty list, or one with no pending statuses, also counts as everyone on board.
        if (restantes.isEmpty()) {
            Log.d("DetalhesCorrida", "Todos embarcados. Indo para ROTA FINAL.")

            launch {
                sincronizarStatusFinal(db, corridaId)
            }

            // Atualiza Estado Local para a tela mudar visualmente
            viewModel.faseNavegacaoAtual = "AGUARDANDO_INICIO_VIAGEM_FINAL"

        } else {
            // The else branch delegates the choice of the next target to the view model, passing
            // the passenger just boarded.
            Log.d("DetalhesCorrida", "Buscando próximo passageiro da lista...")
            // Chama a função que acha o próximo na lista
            viewModel.definirProximoAlvo(alvoId)
        }

        // Shown right after the writes are launched, without waiting for either to finish.
        Toast.makeText(context, "Embarque confirmado!", Toast.LENGTH_SHORT).show()

    } catch (e: Exception) {
        // Apenas registra o erro
        Log.e("DetalhesCorrida", "Erro Crítico Cheguei: ${e.message}")
    }
}
