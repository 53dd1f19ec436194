/*
 * Collects flowHistory through a HistoryChangeCollector, so each action from that flow leads to
 * one fetchProfile call with the stored dependencies.
 */
package com.bravivo.simmotorista.telas.dashboard

import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.utils.PreferenceManager
import io.github.jan.supabase.realtime.PostgresAction

internal class HistoryCollection(private val flowHistory: kotlinx.coroutines.flow.Flow<PostgresAction>,
private val db: FirebaseFirestore,
private val uid: String,
private val preferenceManager: PreferenceManager,
private val motoristaSupabase: androidx.compose.runtime.MutableState<MotoristaSupabase?>,
private val carregandoPerfil: androidx.compose.runtime.MutableState<Boolean>) {
    /**
     * Suspends until flowHistory completes or the caller is cancelled, and each emission is
     * handled fully before the next is taken.
     */
    suspend operator fun invoke() {
flowHistory.collect(HistoryChangeCollector(db, uid, preferenceManager, motoristaSupabase, carregandoPerfil))
    }
}
