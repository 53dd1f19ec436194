/*
 * Subscribes the given realtime channel, then logs the ride id being monitored.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import io.github.jan.supabase.realtime.RealtimeChannel

suspend fun DetalhesCorridaViewModel.observarCanalCorrida(channel: RealtimeChannel, solicitacaoId: String) {
    channel.subscribe()
    Log.d("ViewModel", "Monitorando canais para: $solicitacaoId")
}
