/*
 * Keeps a driver's ride list in step with the database. subscribe connects the shared Supabase
 * realtime client if needed, opens a per-uid channel listening to every Postgres change in the
 * public schema, and reloads the shared corridas and isLoading states through refreshCorridas on
 * each event. It suspends while collecting, and the channel is removed however that collection
 * ends.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.util.Log

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseUser
import com.bravivo.simmotorista.network.SupabaseClient

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class RealtimeCorridasSubscription(
    private val uid: String,
    private val user: FirebaseUser,
    private val scope: CoroutineScope,
    private val corridas: MutableState<List<MinhaCorridaSupabase>>,
    private val isLoading: MutableState<Boolean>
) {
    suspend fun subscribe() {
        try {
            val realtime = SupabaseClient.client.realtime
            // The client is shared, so connect only when it is not already connected.
            if (realtime.status.value != Realtime.Status.CONNECTED) {
                realtime.connect()
            }
            val channel = realtime.channel("monitor_corridas_motorista_$uid")

            // Sem filtro: qualquer mudanca no schema publico recarrega a lista
            val changeFlow = channel.postgresChangeFlow<PostgresAction>(schema = "public")
            // The change flow is created before subscribing so the listener is registered when the
            // channel joins.
            channel.subscribe()

            // Each event triggers a full reload; the payload itself is ignored.
            changeFlow.collect {
                refreshCorridas(user, scope, corridas, isLoading)
            }
        } catch (e: Exception) {
            // Cancellation exceptions are Exceptions too, so cancelling the caller also ends up
            // logged here.
            Log.e("MinhasCorridas", "Realtime: ${e.message}")
        } finally {
            // O canal tem nome fixo: sai junto com a lista, para a próxima abertura assinar de novo
            withContext(NonCancellable) {
                val realtime = SupabaseClient.client.realtime
                // The lookup key is the channel name with the realtime: prefix, matching how
                // subscriptions are keyed; NonCancellable lets this suspend after cancellation.
                realtime.subscriptions["realtime:monitor_corridas_motorista_$uid"]?.let { realtime.removeChannel(it) }
            }
        }
    }
}
