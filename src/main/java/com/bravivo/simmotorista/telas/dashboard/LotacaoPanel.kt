package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.componentes.ReservaLotacao
import com.bravivo.simmotorista.telas.dashboard.componentes.confirmarEmbarqueLotacao
import com.bravivo.simmotorista.telas.dashboard.componentes.escutarReservasLotacao
import com.bravivo.simmotorista.telas.dashboard.componentes.fetchReservas
import com.bravivo.simmotorista.telas.dashboard.componentes.finalizarReservaLotacao
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Painel da lotação ativa: vagas livres e capacidade (salvas e anunciadas no canal do motorista),
 * passageiros com embarque e desembarque, e o encerramento da lotação.
 */
@Composable
internal fun LotacaoPanel(
    uid: String,
    lotacaoAtivaData: MutableState<Map<String, Any?>?>,
    lastVagasUpdateTime: MutableLongState,
    showLotacaoPanel: MutableState<Boolean>
) {
    // Nothing renders while there is no active lotação.
    val dados = lotacaoAtivaData.value ?: return
    val corridaId = dados["id"].toString()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The passenger list and initial-load flag start fresh for each corridaId.
    val passageiros = remember(corridaId) { mutableStateListOf<ReservaLotacao>() }
    val isInitialLoad = remember(corridaId) { mutableStateOf(true) }
    val sufixo = remember { UUID.randomUUID().toString().take(8) }
    // vagas is the free seat count. If vagas_totais is missing, capacity equals the free seats.
    // For example, 3 free with no total gives capacity 3.
    val vagas = dados["vagas"] as? Int ?: 0
    val vagasTotais = dados["vagas_totais"] as? Int ?: vagas

    // Loads the reservations once, then listens for changes. The channel is removed when corridaId
    // changes or the panel leaves.
    LaunchedEffect(corridaId) {
        fetchReservas(passageiros, context, corridaId, isInitialLoad)
        comCanal("lotacao_reservas_${corridaId}_$sufixo") { canal ->
            val flow = canal.postgresChangeFlow<PostgresAction>("public") { table = "reservas"; filter("corrida_id", FilterOperator.EQ, corridaId) }
            escutarReservasLotacao(canal, flow, passageiros, context, corridaId, isInitialLoad)
        }
    }

    fun mudarVagas(novas: Int) {
        // Free seats stay within 0 to capacity. For example, with capacity 4 and 4 free, pressing
        // + is ignored.
        if (novas < 0 || novas > vagasTotais) return
        lastVagasUpdateTime.longValue = System.currentTimeMillis()
        // Local state changes before the server calls. The broadcast goes out first, then the RPC
        // saves the value.
        lotacaoAtivaData.value = dados + ("vagas" to novas)
        scope.launch {
            posicaoBroadcastAction(uid, dados, novas)
            ajustarVagasRpc(dados, novas)
        }
    }

    // Um lugar a mais ou a menos muda também as vagas livres
    fun mudarCapacidade(delta: Int) {
        // With capacity 4 and 1 free, -1 gives 3 and 0. A second -1 is rejected because free seats
        // would drop to -1. Capacity never goes below 1.
        val novaCapacidade = vagasTotais + delta
        val novasLivres = vagas + delta
        if (novaCapacidade < 1 || novasLivres < 0) return
        lastVagasUpdateTime.longValue = System.currentTimeMillis()
        // Both keys are replaced together so the panel never shows more free seats than capacity.
        lotacaoAtivaData.value = dados + mapOf("vagas_totais" to novaCapacidade, "vagas" to novasLivres)
        scope.launch {
            ajustarVagasLotacao(SupabaseClient.client.realtime.channel("gps_$uid"), uid, novaCapacidade, novasLivres, lotacaoAtivaData)
        }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Lotação: ${dados["letreiro"]}", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Vagas livres: $vagas", Modifier.weight(1f))
                IconButton(onClick = { mudarVagas(vagas - 1) }) { Icon(Icons.Filled.Remove, "Ocupar vaga") }
                IconButton(onClick = { mudarVagas(vagas + 1) }) { Icon(Icons.Filled.Add, "Liberar vaga") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Capacidade: $vagasTotais", Modifier.weight(1f))
                IconButton(onClick = { mudarCapacidade(-1) }) { Icon(Icons.Filled.Remove, "Remover lugar") }
                IconButton(onClick = { mudarCapacidade(1) }) { Icon(Icons.Filled.Add, "Adicionar lugar") }
            }
            Text("Passageiros (${passageiros.size})", style = MaterialTheme.typography.labelLarge)
            passageiros.forEach { passageiro ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(passageiro.nome)
                        Text("${passageiro.status_embarque} · ${passageiro.vagas ?: 1} vaga(s)", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { scope.launch { confirmarEmbarqueLotacao(passageiro.id, passageiros, context, corridaId, isInitialLoad) } }) { Text("Embarcou") }
                    TextButton(onClick = { scope.launch { finalizarReservaLotacao(passageiro.id, corridaId, passageiros, context, isInitialLoad) } }) { Text("Desembarcou") }
                }
            }
            Button(onClick = { scope.launch { finalizarLotacao(corridaId, lotacaoAtivaData, showLotacaoPanel) } }, modifier = Modifier.fillMaxWidth()) {
                Text("Encerrar lotação")
            }
        }
    }
}
