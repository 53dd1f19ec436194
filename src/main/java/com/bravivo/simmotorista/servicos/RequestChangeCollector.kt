/*
 * Turns realtime request changes into calls to the service's checkRequests: inserts and deletes
 * always trigger one, while updates do so only when the status changes.
 */
package com.bravivo.simmotorista.servicos

import android.util.Log
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.jsonPrimitive

class RequestChangeCollector(
    private val service: FloatingBubbleService
) : FlowCollector<PostgresAction> {
    override suspend fun emit(value: PostgresAction) {
        // Filtra apenas as mudanças relevantes
        val shouldCheck = when (value) {
            is PostgresAction.Insert, is PostgresAction.Delete -> true
            is PostgresAction.Update -> {
                // Verifica se o status mudou em relação ao registro anterior
                val oldStatus = value.oldRecord["status"]?.jsonPrimitive?.content
                val newStatus = value.record["status"]?.jsonPrimitive?.content
                // A missing status reads as null, so an update where neither record has a status
                // compares null to null and is skipped.
                oldStatus != newStatus
            }
            else -> false
        }
        
        if (shouldCheck) {
            Log.d("FloatingBubbleService", "Mudança relevante em solicitações públicas")
            service.checkRequests()
        }
    }
}
