/*
 * Collects flowSol with an ActiveRideCollector, so every action from that flow triggers one
 * checkActiveRide call using the stored navigation controller and Compose states.
 */
package com.bravivo.simmotorista.telas.dashboard

import androidx.navigation.NavController
import io.github.jan.supabase.realtime.PostgresAction

internal class SolCollection(private val flowSol: kotlinx.coroutines.flow.Flow<PostgresAction>,
private val navController: NavController,
private val uid: String,
private val lastVagasUpdateTime: androidx.compose.runtime.MutableLongState,
private val lotacaoAtivaData: androidx.compose.runtime.MutableState<Map<String, Any?>?>) {
    /**
     * Suspends for as long as flowSol keeps emitting.
     */
    suspend operator fun invoke() {
flowSol.collect(ActiveRideCollector(navController, uid, lastVagasUpdateTime, lotacaoAtivaData))
    }
}
