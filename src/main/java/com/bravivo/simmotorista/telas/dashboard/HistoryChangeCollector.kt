/*
 * Forwards each realtime Postgres change to fetchProfile with the Firestore instance, uid,
 * preference manager and both Compose states it holds.
 */
package com.bravivo.simmotorista.telas.dashboard

import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.utils.PreferenceManager
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryChangeCollector(private val db: FirebaseFirestore,
private val uid: String,
private val preferenceManager: PreferenceManager,
private val motoristaSupabase: androidx.compose.runtime.MutableState<MotoristaSupabase?>,
private val carregandoPerfil: androidx.compose.runtime.MutableState<Boolean>) : FlowCollector<PostgresAction> {
    /**
     * The value is ignored, so inserts, updates and deletes all trigger the identical call.
     */
    override suspend fun emit(value: PostgresAction) {
        fetchProfile(db, uid, preferenceManager, motoristaSupabase, carregandoPerfil)
    }
}
