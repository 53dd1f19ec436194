/*
 * Subscribes a Realtime channel and then passes every change from the given flow to an
 * OfertasCollector, which updates the caller's Compose states for this request and driver.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.content.Context
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.flow.Flow

/**
 * Implementa a Assinatura Realtime para monitorar as ofertas e a conclusão do leilão.
 */
internal suspend fun escutarOfertas(
    channel: RealtimeChannel,
    flow: Flow<PostgresAction>,
    id: String,
    motoristaId: String,
    context: Context,
    onCorridaAceita: (id: String) -> Unit,
    jaOfertouDelegate: androidx.compose.runtime.MutableState<Boolean>,
    idOfertaExistenteDelegate: androidx.compose.runtime.MutableState<String?>,
    ofertaRecusadaDelegate: androidx.compose.runtime.MutableState<Boolean>
) {
    channel.subscribe()
    // Suspends here for as long as the flow keeps emitting, so cancelling the calling coroutine is
    // what ends the listening.
    flow.collect(
        OfertasCollector(
            id, motoristaId, context,
            onCorridaAceita,
            jaOfertouDelegate, idOfertaExistenteDelegate, ofertaRecusadaDelegate
        )
    )
}
