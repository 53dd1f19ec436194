/*
 * Reacts to each realtime Postgres change by calling checkActiveRide with the navigation
 * controller, uid and the two Compose states given at construction.
 */
package com.bravivo.simmotorista.telas.dashboard

import androidx.navigation.NavController
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveRideCollector(private val navController: NavController,
private val uid: String,
private val lastVagasUpdateTime: androidx.compose.runtime.MutableLongState,
private val lotacaoAtivaData: androidx.compose.runtime.MutableState<Map<String, Any?>?>) : FlowCollector<PostgresAction> {
    /**
     * The action's contents are never read, so every emission repeats the same call.
     */
    override suspend fun emit(value: PostgresAction) {
        checkActiveRide(navController, uid, lastVagasUpdateTime, lotacaoAtivaData)
    }
}
