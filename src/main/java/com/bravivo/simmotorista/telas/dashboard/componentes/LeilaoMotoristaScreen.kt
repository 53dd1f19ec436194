/*
 * Shows open ride requests as a scrolling column of cards and keeps that list current. On entry it
 * hands the driver's profile load to fetchProfile, then opens a Realtime channel on
 * solicitacoes_corridas. On every change event it re-reads all AGUARDANDO_MOTORISTA requests. The
 * solicitacoes state is the only source the list renders. Each card receives the uid, the loaded
 * profile and a callback that navigates to detalhesCorrida/<id>.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase
import com.bravivo.simmotorista.telas.dashboard.comCanal
import com.bravivo.simmotorista.telas.dashboard.fetchProfile
import com.bravivo.simmotorista.utils.PreferenceManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.postgresChangeFlow

/**
 * Aba de leilão: pedidos de passageiros ainda sem motorista, atualizados pelo Realtime; em cada
 * um o motorista oferta seu preço.
 */
@Composable
fun LeilaoMotoristaScreen(navController: NavHostController) {
    val context = LocalContext.current
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    val solicitacoes = remember { mutableStateOf<List<SolicitacaoSupabase>>(emptyList()) }
    val motoristaSupabase = remember { mutableStateOf<MotoristaSupabase?>(null) }
    val carregandoPerfil = remember { mutableStateOf(true) }

    // Keyed on uid, so the whole effect restarts when the signed-in user changes and is cancelled
    // when the screen leaves composition.
    LaunchedEffect(uid) {
        fetchProfile(FirebaseFirestore.getInstance(), uid, PreferenceManager(context), motoristaSupabase, carregandoPerfil)
        // The channel name carries the uid, giving each driver a separate channel.
        comCanal("leilao_solicitacoes_$uid") { channel ->
            val flow = channel.postgresChangeFlow<PostgresAction>("public") { table = "solicitacoes_corridas" }
            // The change flow is declared before subscribe, and the list is filled once before any
            // event arrives.
            carregarSolicitacoes(solicitacoes)
            channel.subscribe()
            // Any insert, update or delete triggers a full reload instead of patching from the
            // event payload. Requests that leave AGUARDANDO_MOTORISTA drop out on the next event.
            flow.collect { carregarSolicitacoes(solicitacoes) }
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        LeilaoSlots.header()
        // key(sol.id) ties each card's remembered offer state and channel to its request id. A
        // reload that reorders or removes rows therefore does not hand that state to another card.
        solicitacoes.value.forEach { sol ->
            key(sol.id) {
                SolicitacaoLeilaoCard(sol, uid, motoristaSupabase.value) { id -> navController.navigate("detalhesCorrida/$id") }
            }
        }
    }
}

/** Pedidos abertos (AGUARDANDO_MOTORISTA), como em fetchSolicitacoes. */
private suspend fun carregarSolicitacoes(solicitacoes: MutableState<List<SolicitacaoSupabase>>) {
    // On failure the previous list stays on screen.
    try {
        solicitacoes.value = SupabaseClient.client.from("solicitacoes_corridas").select {
            filter { eq("status", "AGUARDANDO_MOTORISTA") }
        }.decodeList<SolicitacaoSupabase>()
    } catch (e: Exception) {
        Log.e("Leilao", "Erro ao buscar solicitações: ${e.message}")
    }
}
