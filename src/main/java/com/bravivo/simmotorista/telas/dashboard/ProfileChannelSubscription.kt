/*
 * Subscribes the given realtime channel, then collects flowProfile through a
 * ProfileChangeCollector so that each profile change reruns fetchProfile.
 */
package com.bravivo.simmotorista.telas.dashboard

import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.utils.PreferenceManager
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel

internal class ProfileChannelSubscription(private val channel: RealtimeChannel,
private val flowProfile: kotlinx.coroutines.flow.Flow<PostgresAction>,
private val db: FirebaseFirestore,
private val uid: String,
private val preferenceManager: PreferenceManager,
private val motoristaSupabase: androidx.compose.runtime.MutableState<MotoristaSupabase?>,
private val carregandoPerfil: androidx.compose.runtime.MutableState<Boolean>) {
    suspend operator fun invoke() {
// The subscription happens first so the channel can deliver events, and collect then suspends
// until flowProfile ends or the coroutine is cancelled.
channel.subscribe()
            flowProfile.collect(ProfileChangeCollector(db, uid, preferenceManager, motoristaSupabase, carregandoPerfil))
    }
}
