/*
 * Chat screen for one ride, fed by three sources: Realtime inserts into mensagens_chat for this
 * corrida, a one-time history query, and the row returned after each send. All three go through
 * adicionar, which skips ids already in mensagens, so a message reaching the list by more than one
 * path is shown once. The Realtime channel lives as long as the LaunchedEffect and is removed when
 * the effect is cancelled.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravivo.simmotorista.network.SupabaseClient
import com.google.firebase.auth.FirebaseAuth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat da corrida com o passageiro: mensagens da tabela mensagens_chat (mais antigas primeiro),
 * novas chegam pelo Realtime; o envio grava a mensagem como MOTORISTA.
 */
@Composable
fun RideChatScreen(corridaId: String, nomePassageiro: String, onBack: () -> Unit) {
    // Scope for sends; it is tied to this composition, so pending sends are cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    val mensagens = remember { mutableStateListOf<ChatMessageSupabase>() }
    val texto = remember { mutableStateOf("") }
    // Written as remetente_id on every message this screen sends.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    // Mensagens já listadas não entram de novo
    val adicionar = { m: ChatMessageSupabase -> if (mensagens.none { it.id == m.id }) mensagens.add(m) }

    // Keyed on corridaId, so switching to another ride tears down this channel and opens a new
    // one.
    LaunchedEffect(corridaId) {
        // One channel per corrida, named from its id.
        val canal = SupabaseClient.client.realtime.channel("chat_$corridaId")
        val novas = canal.postgresChangeFlow<PostgresAction.Insert>("public") {
            table = "mensagens_chat"
            // The server filters to this ride's rows, and only Insert actions are requested, so
            // edits and deletes are never received.
            filter("corrida_id", FilterOperator.EQ, corridaId)
        }
        try {
            // The collector is started as a child before subscribe, so no insert after
            // subscription is missed.
            launch { novas.collect { adicionar(it.decodeRecord<ChatMessageSupabase>()) } }
            canal.subscribe()
            // History is read after subscribing, so a message saved in between arrives by either
            // path. The id check in adicionar drops the duplicate.
            SupabaseClient.client.from("mensagens_chat").select {
                filter { eq("corrida_id", corridaId) }
                order("created_at", Order.ASCENDING)
            }.decodeList<ChatMessageSupabase>().forEach(adicionar)
        } catch (e: Exception) {
            Log.e("RideChat", "Erro ao carregar o chat: ${e.message}")
        }
        // awaitCancellation keeps the effect suspended, and with it the child collector running,
        // until the screen leaves or corridaId changes.
        try { awaitCancellation() } finally {
            // The coroutine is already cancelled here, so without NonCancellable the suspending
            // removeChannel would throw CancellationException before it ran.
            withContext(NonCancellable) { SupabaseClient.client.realtime.removeChannel(canal) }
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { RideChatBackIcon() }
                Text(nomePassageiro, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                RideChatSafetyIcon()
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Lines from MOTORISTA are labelled "Você"; every other sender type gets the
                // passenger's name.
                items(mensagens) { m ->
                    Text(
                        "${if (m.remetente_tipo == "MOTORISTA") "Você" else nomePassageiro}: ${m.mensagem}",
                        modifier = Modifier.padding(4.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            RideChatSafetyNotice()
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(texto.value, { texto.value = it }, placeholder = { RideChatInputPlaceholder() }, modifier = Modifier.weight(1f))
                // The typed text is trimmed, and blank or whitespace-only input sends nothing.
                Button(onClick = {
                    val mensagem = texto.value.trim()
                    if (mensagem.isNotEmpty()) scope.launch {
                        try {
                            // insert with select() returns the stored row, including its
                            // server-assigned id. That id lets adicionar recognise the Realtime
                            // echo of the same message.
                            val salva = SupabaseClient.client.from("mensagens_chat").insert(
                                ChatMessageSupabase(corrida_id = corridaId, remetente_id = uid, remetente_tipo = "MOTORISTA", mensagem = mensagem)
                            ) { select() }.decodeSingle<ChatMessageSupabase>()
                            // The field is cleared only after a successful insert, so on failure
                            // the typed text stays for another try.
                            texto.value = ""
                            adicionar(salva)
                        } catch (e: Exception) {
                            Log.e("RideChat", "Erro ao enviar mensagem: ${e.message}")
                        }
                    }
                }, modifier = Modifier.padding(start = 8.dp)) { Text("Enviar") }
            }
        }
    }
}
