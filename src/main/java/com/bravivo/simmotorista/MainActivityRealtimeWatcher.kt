package com.bravivo.simmotorista

import android.util.Log

import androidx.compose.runtime.MutableState

import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.componentes.SolicitacaoSupabase
import com.bravivo.simmotorista.utils.RideManager

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Keeps the popup state in sync with this driver's rides: one snapshot query first, then live
 * changes from the realtime channel. Suspends until the collection ends; any exception ends the
 * watch silently, and the channel is removed either way.
 */
internal suspend fun runCorridaPopUpWatcher(
    userId: String,
    currentRoute: String?,
    lastAwaitingCorridaData: MutableState<Map<String, Any>?>,
    isPopUpDismissedManually: MutableState<Boolean>,
    corridaLotadaPopUp: MutableState<Map<String, Any>?>
) {
    try {
        val realtime = SupabaseClient.client.realtime
        
        // Connect only when not already connected, so a second call reuses the shared socket.
        if (realtime.status.value != Realtime.Status.CONNECTED) {
            realtime.connect()
        }
        val channel = realtime.channel("main_rides_${userId}")

        val changeFlow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "solicitacoes_corridas"
        }

        // The snapshot runs before subscribing, so a ride already in an active status is shown
        // even if no change event ever arrives.
        checkSupabase(currentRoute, userId, lastAwaitingCorridaData, isPopUpDismissedManually, corridaLotadaPopUp)

        channel.subscribe()

        // Collection never completes on its own, so this call keeps the coroutine suspended until
        // it is cancelled.
        changeFlow.collect(RideChangeCollector(currentRoute, userId, lastAwaitingCorridaData, isPopUpDismissedManually, corridaLotadaPopUp))
    } catch (e: Exception) {
    } finally {
        // The channel leaves with the watcher, so the next watcher for this driver subscribes anew.
        withContext(NonCancellable) {
            val realtime = SupabaseClient.client.realtime
            realtime.subscriptions["realtime:main_rides_$userId"]?.let { realtime.removeChannel(it) }
        }
    }
}

/**
 * Fetches the driver's rides in any of the four active statuses and picks the popup ride: the
 * first ACEITA or MOTORISTA_A_CAMINHO ride that is not ignored. Query or decode failures leave
 * every state unchanged.
 */
internal suspend fun checkSupabase(currentRoute: String?, uid: String, lastAwaitingCorridaData: MutableState<Map<String, Any>?>, isPopUpDismissedManually: MutableState<Boolean>, corridaLotadaPopUp: MutableState<Map<String, Any>?>) {
    try {
        val active = SupabaseClient.client.from("solicitacoes_corridas")
        .select {
            filter {
                eq("motorista_id", uid)
                or {
                    eq("status", "EM_ROTA_FINAL")
                    eq("status", "EM_ANDAMENTO")
                    eq("status", "ACEITA")
                    eq("status", "MOTORISTA_A_CAMINHO")
                }
            }
        }.decodeList<SolicitacaoSupabase>()
        
        // Verifica se alguma corrida está lotada
        val lotada = active.firstOrNull { ride -> 
            (ride.status == "ACEITA" || ride.status == "MOTORISTA_A_CAMINHO") && 
            ride.status != "EM_ANDAMENTO" && ride.status != "EM_ROTA_FINAL" &&
            !RideManager.ridesToIgnoreForPopup.contains(ride.id)
        }

        Log.d("MainActivityPopUp", "Check Supabase - Lotada Found: ${lotada?.id}, Status: ${lotada?.status}, Route: $currentRoute")

        if (lotada != null) {
            // A route containing the ride id means its screen is open, so the popup is cleared
            // instead of shown.
            val isViewingThisRide = currentRoute != null && currentRoute.contains(lotada.id)
            
            if (!isViewingThisRide) {
                Log.d("MainActivityPopUp", "MOSTRANDO POPUP para ${lotada.id}")
                // Dismissal resets only for a different ride id, so a ride the driver closed stays
                // closed across repeated checks.
                if (lotada.id != lastAwaitingCorridaData.value?.get("id")) {
                    isPopUpDismissedManually.value = false // Reset dismissal for new ride
                }
                
                // Usamos destino como informação de destaque e índice das vagas
                lastAwaitingCorridaData.value = mapOf<String, Any>(
                    "id" to lotada.id,
                    "destino" to (lotada.destino ?: "Destino"),
                    "vagas_ocupadas" to lotada.vagas.toString(),
                    "vagas_totais" to lotada.vagas.toString()
                )
            } else {
                // Se já está visualizando a corrida, limpamos o popup para não mostrar enquanto estiver lá
                Log.d("MainActivityPopUp", "Limpando popup: isViewing=$isViewingThisRide")
                lastAwaitingCorridaData.value = null
                isPopUpDismissedManually.value = false
                corridaLotadaPopUp.value = null
            }
        } else {
            // Não há corridas ocupadas/em andamento, garante que o popup de 'lotada' e o manual sejam limpos
            lastAwaitingCorridaData.value = null
            // With no qualifying ride, the stored data and dismissal are cleared, but
            // corridaLotadaPopUp is left as is.
            isPopUpDismissedManually.value = false
        }
    } catch (e: Exception) {}
}
