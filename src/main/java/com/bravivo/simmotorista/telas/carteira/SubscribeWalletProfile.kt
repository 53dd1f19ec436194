/*
 * Subscribes the realtime channel, then reloads the wallet through loadWalletData on every profile
 * change from flowProfile, passing along the driver id, scope and the shared state holders; the
 * action's contents are ignored.
 */
package com.bravivo.simmotorista.telas.carteira

import androidx.compose.runtime.MutableState

import com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal suspend fun subscribeWalletProfile(
    channel: RealtimeChannel,
    flowProfile: Flow<PostgresAction>,
    motoristaId: String,
    scope: CoroutineScope,
    motoristaData: MutableState<MotoristaSupabase?>,
    recargasPendentes: MutableState<List<RecargaSupabase>>,
    historicoTransacoes: MutableState<List<Transacao>>,
    isLoading: MutableState<Boolean>
) {
    // The channel is subscribed before collection starts; collect then suspends until the flow
    // completes or the coroutine is cancelled, so this call does not return while it is listening.
    channel.subscribe()
    // Any change to the driver's profile reloads the wallet
    flowProfile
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
