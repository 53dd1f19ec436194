package com.bravivo.simmotorista.servicos

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Suspends 8000 ms, then clears the request only if it is still the one shown, so a newer request
 * is never hidden by an older timeout.
 */
suspend fun requestTimeout(service: FloatingBubbleService, requestId: String) {
    // Tempo limite de 8 segundos
    delay(8000)
    // Verifica se a solicitação atual ainda é a mesma que disparou o timeout
    if (service.passengerRequestData?.get("id") == requestId) {
        Log.d("FloatingBubbleService", "Tempo esgotado (8s) para solicitação $requestId. Escondendo overlay.")
        service.passengerRequestData = null
        service.hideOverlay()
        service.stopSound()
    }
}
