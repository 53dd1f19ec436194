/*
 * Opens the realtime channel and then feeds every change from flow into one RealtimeCollector
 * built from the given dashboard state.
 */
package com.bravivo.simmotorista.telas.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.flow.Flow

internal suspend fun subscribeRealtime(
    channel: RealtimeChannel,
    flow: Flow<PostgresAction>,
    isOnline: Boolean,
    novaSolicitacaoPopUp: MutableState<Map<String, Any>?>,
    motoristaSupabase: MutableState<MotoristaSupabase?>,
    motoristaLocalizacaoAtual: MutableState<LatLng?>,
    db: FirebaseFirestore,
    uid: String,
    context: Context
) {
    // subscribe is awaited first, so collection only begins once it has returned.
    channel.subscribe()
    // collect suspends this function for as long as the flow runs, so the calling coroutine stays
    // here until the flow ends or is cancelled.
    flow.collect(
        RealtimeCollector(isOnline, novaSolicitacaoPopUp, motoristaSupabase, motoristaLocalizacaoAtual, db, uid, context)
    )
}
