/*
 * Reloads the wallet on every recharge change pushed by the realtime flow: each PostgresAction,
 * whatever its kind or contents, leads to one loadWalletData call with the same driver id, scope
 * and state holders.
 */
package com.bravivo.simmotorista.telas.carteira

import androidx.compose.runtime.MutableState

import com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase

import io.github.jan.supabase.realtime.PostgresAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Collection suspends until the flow ends or the calling coroutine is cancelled, and each action
 * is handled fully before the next is taken.
 */
internal suspend fun collectWalletRecargas(
    flowRecargas: Flow<PostgresAction>,
    motoristaId: String,
    scope: CoroutineScope,
    motoristaData: MutableState<MotoristaSupabase?>,
    recargasPendentes: MutableState<List<RecargaSupabase>>,
    historicoTransacoes: MutableState<List<Transacao>>,
    isLoading: MutableState<Boolean>
) {
    // Any change to the driver's recharges reloads the wallet
    flowRecargas
        .collect(object : kotlinx.coroutines.flow.FlowCollector<PostgresAction> {
            override suspend fun emit(value: PostgresAction) {
                loadWalletData(
                    motoristaId,
                    scope,
                    motoristaData,
                    recargasPendentes,
                    historicoTransacoes,
                    isLoading
                )
            }
        })
}
