/*
 * Listens on the Realtime channel for "evento_corrida" broadcasts, decoding each payload as a
 * JsonObject for EventoCorridaCollector.
 */
package com.bravivo.simmotorista.telas.corridaativa

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcastFlow
import kotlinx.serialization.json.JsonObject

/**
 * EventoCorridaObservador – observa os broadcasts "evento_corrida" do canal Realtime.
 */
class EventoCorridaObservador(
    private val channel: RealtimeChannel,
    private val model: DetalhesCorridaViewModel
) {
    /**
     * Suspends while the flow emits; cancelling the calling coroutine stops listening.
     */
    suspend fun observar() {
        channel.broadcastFlow<JsonObject>("evento_corrida").collect(EventoCorridaCollector(model))
    }
}
