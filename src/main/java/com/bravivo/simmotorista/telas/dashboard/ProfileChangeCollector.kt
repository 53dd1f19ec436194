/*
 * Each realtime Postgres action received leads to one fetchProfile call with the stored Firestore
 * instance, uid, preference manager and the two Compose states.
 */
package com.bravivo.simmotorista.telas.dashboard

import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.utils.PreferenceManager
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileChangeCollector(private val db: FirebaseFirestore,
private val uid: String,
private val preferenceManager: PreferenceManager,
private val motoristaSupabase: androidx.compose.runtime.MutableState<MotoristaSupabase?>,
private val carregandoPerfil: androidx.compose.runtime.MutableState<Boolean>) : FlowCollector<PostgresAction> {
    /**
     * Nothing in the action is inspected, so every kind of change causes the same call.
     */
    override suspend fun emit(value: PostgresAction) {
        fetchProfile(db, uid, preferenceManager, motoristaSupabase, carregandoPerfil)
    }
}
