/*
 * Keeps the passenger list in step with realtime changes: subscribes the given channel, then
 * reloads all reservations through fetchReservas for each PostgresAction the flow emits, whatever
 * its kind.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel

import kotlinx.coroutines.flow.Flow

suspend fun escutarReservasLotacao(
    channel: RealtimeChannel,
    flow: Flow<PostgresAction>,
    passageiros: SnapshotStateList<ReservaLotacao>,
    context: Context, corridaId: String,
    isInitialLoad: MutableState<Boolean>
) {
    try {
        channel.subscribe()
        // recarrega as reservas a cada alteração recebida
        flow.collect {
            fetchReservas(passageiros, context, corridaId, isInitialLoad)
        }
    } catch (e: Exception) {
        // Any failure in subscribing or collecting ends the listening and is only logged; no retry
        // is made.
        android.util.Log.e("LotacaoReservas", "Realtime das reservas: ${e.message}")
    }
}
