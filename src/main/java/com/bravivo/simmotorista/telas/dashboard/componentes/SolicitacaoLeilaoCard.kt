/*
 * Card for one open request in the auction list. It shows the request's data, opens a dialog to
 * place a bid, and offers a cancel button once a bid exists. Offer state for this card lives in
 * remembered flags (jaOfertou, idOfertaExistente, ofertaRecusada). These flags are handed to
 * escutarOfertas, which listens on a Realtime channel filtered to this request, and to
 * enviarOferta and cancelarOferta. The card itself only reads the flags to decide what to show.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase
import com.bravivo.simmotorista.telas.dashboard.comCanal
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.postgresChangeFlow
import kotlinx.coroutines.launch

/** Um pedido: origem, destino, valor e vagas, com a oferta deste motorista. */
@Composable
internal fun SolicitacaoLeilaoCard(
    sol: SolicitacaoSupabase,
    motoristaId: String,
    motoristaSupabase: MotoristaSupabase?,
    onCorridaAceita: (id: String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Controls whether the cancel-offer button is rendered.
    val jaOfertou = remember { mutableStateOf(false) }
    // Passed to both enviarOferta and cancelarOferta, so both helpers share the same record of
    // this driver's offer.
    val idOfertaExistente = remember { mutableStateOf<String?>(null) }
    // When true, the card shows the "Oferta recusada" line in the error colour.
    val ofertaRecusada = remember { mutableStateOf(false) }
    val showBidDialog = remember { mutableStateOf(false) }
    val valor = remember { mutableStateOf("") }
    val adicional = remember { mutableStateOf("") }

    // Canal das ofertas deste pedido
    LaunchedEffect(sol.id) {
        // Runs once per sol.id; the channel name includes that id, so each card listens on its own
        // channel.
        comCanal("leilao_ofertas_${sol.id}") { channel ->
            val flow = channel.postgresChangeFlow<PostgresAction>("public") {
                table = "ofertas_corridas"
                // Only offers for this request reach the card.
                filter("solicitacao_id", FilterOperator.EQ, sol.id)
            }
            // Receives the channel, its flow, both ids, the navigation callback and the three
            // offer flags.
            escutarOfertas(
                channel, flow, sol.id, motoristaId, context, onCorridaAceita,
                jaOfertou, idOfertaExistente, ofertaRecusada
            )
        }
    }

    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(sol.passageiro_nome ?: "Passageiro", fontWeight = FontWeight.Bold)
            Text("Origem: ${sol.origem ?: ""}")
            Text("Destino: ${sol.destino ?: ""}")
            // A null valor_final shows as 0.00. String.format uses the default locale, so 12.5
            // renders as "12,50" on a pt-BR device.
            Text("Valor: R$ ${"%.2f".format(sol.valor_final ?: 0.0)} • Vagas: ${sol.vagas}")
            if (ofertaRecusada.value) Text("Oferta recusada", color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ofertar stays visible after a bid; the existing offer id is handed to
                // enviarOferta with the new values.
                Button(onClick = { showBidDialog.value = true }) { Text("Ofertar") }
                if (jaOfertou.value) {
                    OutlinedButton(
                        onClick = { scope.launch { cancelarOferta(idOfertaExistente, context, jaOfertou) } },
                        content = LeilaoSlots.cancelarOfertaLabel
                    )
                }
            }
        }
    }

    // The dialog's text fields keep their remembered input between openings.
    if (showBidDialog.value) {
        AlertDialog(
            onDismissRequest = { showBidDialog.value = false },
            title = LeilaoSlots.bidDialogTitle,
            text = {
                Column {
                    OutlinedTextField(
                        valor.value, { valor.value = it }, label = { Text("Valor") },
                        prefix = LeilaoSlots.valorPrefix
                    )
                    OutlinedTextField(adicional.value, { adicional.value = it }, label = { Text("Adicional de coleta") })
                }
            },
            confirmButton = {
                Button(onClick = {
                    val base = valor.value.replace(",", ".").toDoubleOrNull() ?: return@Button
                    val extra = adicional.value.replace(",", ".").toDoubleOrNull() ?: 0.0
                    scope.launch {
                        // Commas are accepted as the decimal separator. A valor that does not
                        // parse returns before launching, so nothing is sent. An empty or invalid
                        // adicional counts as 0.0. Example: valor "25,50" and adicional "5" send
                        // total 30.5, base 25.5 and extra 5.0.
                        enviarOferta(
                            sol.id, motoristaId, base + extra, base, extra, motoristaSupabase, context,
                            idOfertaExistente, jaOfertou, ofertaRecusada, showBidDialog
                        )
                    }
                }) { Text("Enviar oferta") }
            },
            dismissButton = { TextButton(onClick = { showBidDialog.value = false }) { Text("Voltar") } }
        )
    }
}

