package com.bravivo.simmotorista.telas.carteira

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase
import com.google.firebase.auth.FirebaseAuth
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Carteira do motorista: saldo, recargas pendentes, histórico e recarga por PIX ou cartão; o
 * Realtime do perfil e das recargas mantém tudo atualizado.
 */
@Composable
fun CarteiraScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // No signed-in user gives an empty id, which is still used for the queries and the channel
    // name.
    val motoristaId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    // States are kept as MutableState objects, not delegates, so the helper functions can write
    // their .value directly.
    val motoristaData = remember { mutableStateOf<MotoristaSupabase?>(null) }
    val recargasPendentes = remember { mutableStateOf<List<RecargaSupabase>>(emptyList()) }
    val historicoTransacoes = remember { mutableStateOf<List<Transacao>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val valorPix = remember { mutableStateOf("") }
    val isLoadingPix = remember { mutableStateOf(false) }
    val pixData = remember { mutableStateOf<PixResponse?>(null) }
    val nomeCard = remember { mutableStateOf("") }
    val numeroCard = remember { mutableStateOf("") }
    val validadeCard = remember { mutableStateOf("") }
    val cvvCard = remember { mutableStateOf("") }
    val isDebitoCard = remember { mutableStateOf(false) }
    val valorCard = remember { mutableStateOf("") }
    val isLoadingCard = remember { mutableStateOf(false) }

    LaunchedEffect(motoristaId) {
        // This launches in the remembered scope and returns at once, so the first load runs
        // alongside the realtime setup below.
        loadWalletData(motoristaId, scope, motoristaData, recargasPendentes, historicoTransacoes, isLoading)
        // Um canal: a linha do motorista e as suas recargas
        val channel = SupabaseClient.client.realtime.channel("carteira_$motoristaId")
        // Both change flows are declared on the channel before any collection starts.
        val flowProfile = channel.postgresChangeFlow<PostgresAction>("public") {
            table = "motoristas"
            filter("id", FilterOperator.EQ, motoristaId)
        }
        val flowRecargas = channel.postgresChangeFlow<PostgresAction>("public") {
            table = "recargas"
            filter("id_motorista", FilterOperator.EQ, motoristaId)
        }
        try {
            // A child of the effect, so recharge collection runs next to the profile subscription
            // and is cancelled with the effect.
            launch { collectWalletRecargas(flowRecargas, motoristaId, scope, motoristaData, recargasPendentes, historicoTransacoes, isLoading) }
            subscribeWalletProfile(channel, flowProfile, motoristaId, scope, motoristaData, recargasPendentes, historicoTransacoes, isLoading)
        } catch (e: Exception) {
            Log.e("Carteira", "Realtime: ${e.message}")
        } finally {
            // NonCancellable lets the suspending removeChannel finish even when the effect is
            // cancelled on leaving the screen or on an id change. Without it, the call would be
            // cancelled at once and the channel left open.
            withContext(NonCancellable) { SupabaseClient.client.realtime.removeChannel(channel) }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Carteira", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The spinner sits above the content, which still renders, with the balance showing 0.00
        // until data arrives.
        if (isLoading.value) CircularProgressIndicator()
        Text("Saldo: R$ ${"%.2f".format(motoristaData.value?.saldo ?: 0.0)}", style = MaterialTheme.typography.titleLarge)

        if (recargasPendentes.value.isNotEmpty()) {
            Text("Recargas pendentes", fontWeight = FontWeight.Bold)
            recargasPendentes.value.forEach { recarga ->
                Text("${recarga.forma_pagamento ?: "Recarga"} • R$ ${"%.2f".format(recarga.valor ?: 0.0)} • ${recarga.status ?: ""}")
            }
        }

        Text("Histórico", fontWeight = FontWeight.Bold)
        if (historicoTransacoes.value.isEmpty()) Text("Nenhuma transação")
        historicoTransacoes.value.forEach { transacao ->
            val entrada = transacao.tipo == TipoTransacao.ENTRADA
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(transacao.titulo)
                    // take(10) keeps only the yyyy-MM-dd part of an ISO timestamp.
                    Text("${transacao.descricao} ${transacao.data.take(10)}", style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "${if (entrada) "+" else "-"} R$ ${"%.2f".format(transacao.valor)}",
                    color = if (entrada) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
                )
            }
        }

        Text("Recarga por PIX", fontWeight = FontWeight.Bold)
        OutlinedTextField(valorPix.value, { valorPix.value = it }, label = { Text("Valor do PIX") }, modifier = Modifier.fillMaxWidth())
        Button(
            enabled = !isLoadingPix.value && valorPix.value.isNotBlank(),
            onClick = {
                val valor = valorPix.value.replace(",", ".").toDoubleOrNull() ?: return@Button
                scope.launch { generatePixRecharge(motoristaId, valor, context, isLoadingPix, pixData) }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Gerar PIX") }
        // The copy-and-paste section appears only after a response with a payload.
        // SelectionContainer lets the user copy it.
        pixData.value?.payload?.let { payload ->
            Text("PIX copia e cola:")
            SelectionContainer { Text(payload, style = MaterialTheme.typography.bodySmall) }
        }

        Text("Recarga por cartão", fontWeight = FontWeight.Bold)
        OutlinedTextField(nomeCard.value, { nomeCard.value = it }, label = { Text("Nome no cartão") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(numeroCard.value, { numeroCard.value = it }, label = { Text("Número do cartão") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(validadeCard.value, { validadeCard.value = it }, label = { Text("Validade (MM/AA)") }, modifier = Modifier.weight(1f))
            OutlinedTextField(cvvCard.value, { cvvCard.value = it }, label = { Text("CVV") }, modifier = Modifier.weight(1f))
        }
        // The whole row toggles the flag. The Switch has a null handler so it is not a second
        // touch target.
        Row(
            modifier = Modifier.fillMaxWidth().toggleable(isDebitoCard.value) { isDebitoCard.value = it },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Débito", modifier = Modifier.weight(1f))
            Switch(isDebitoCard.value, null)
        }
        OutlinedTextField(valorCard.value, { valorCard.value = it }, label = { Text("Valor da recarga") }, modifier = Modifier.fillMaxWidth())
        Button(
            enabled = !isLoadingCard.value &&
                listOf(nomeCard, numeroCard, validadeCard, cvvCard, valorCard).none { it.value.isBlank() },
            onClick = {
                scope.launch {
                    submitCardRecharge(motoristaId, context, isLoadingCard, validadeCard, valorCard, nomeCard, numeroCard, cvvCard, isDebitoCard)
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Pagar com cartão") }
    }
}
