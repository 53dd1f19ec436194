/*
 * Subscribes the realtime channel, then launches two coroutines that rerun checkActiveRide with
 * the same arguments on every event from either flow.
 */
package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.subscribeRideChannels(
    channel: RealtimeChannel,
    flowSol: kotlinx.coroutines.flow.Flow<PostgresAction>,
    navController: NavController,
    uid: String,
    lastVagasUpdateTime: MutableLongState,
    lotacaoAtivaData: MutableState<Map<String, Any?>?>,
    flowRide: kotlinx.coroutines.flow.Flow<PostgresAction>
) {
    // Runs first, so both collectors start only after subscribe returns.
    channel.subscribe()
    
    // Children of the receiver scope: this function returns at once, and collection stops when
    // that scope is cancelled.
    launch {
        flowSol.collect {
            checkActiveRide(navController, uid, lastVagasUpdateTime, lotacaoAtivaData)
        }
    }
    
    launch {
        flowRide.collect {
            checkActiveRide(navController, uid, lastVagasUpdateTime, lotacaoAtivaData)
        }
    }
}
