/*
 * Hands every Postgres change event from the collected realtime flow to the service as a call to
 * checkSupabase with the uid fixed at construction, without inspecting the event.
 */
package com.bravivo.simmotorista.servicos

import android.util.Log
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

class DriverRideChangeCollector(
    private val service: FloatingBubbleService,
    private val uid: String
) : FlowCollector<PostgresAction> {
    override suspend fun emit(value: PostgresAction) {
        Log.d("FloatingBubbleService", "Mudança detectada no Realtime (Minhas Corridas)")
        service.checkSupabase(uid)
    }
}
