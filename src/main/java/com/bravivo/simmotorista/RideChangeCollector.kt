/*
 * Receives realtime Postgres changes and calls checkSupabase with the stored route, uid and pop-up
 * state when a change is relevant. Inserts and deletes always count. Updates count only when the
 * status column differs, and any other action is ignored.
 */
package com.bravivo.simmotorista

import android.util.Log

import androidx.compose.runtime.MutableState

import io.github.jan.supabase.realtime.PostgresAction

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.jsonPrimitive

internal class RideChangeCollector(
    private val currentRoute: String?,
    private val uid: String,
    private val lastAwaitingCorridaData: MutableState<Map<String, Any>?>,
    private val isPopUpDismissedManually: MutableState<Boolean>,
    private val corridaLotadaPopUp: MutableState<Map<String, Any>?>
) : FlowCollector<PostgresAction> {
    override suspend fun emit(value: PostgresAction) {
        val shouldRefresh = when (value) {
            is PostgresAction.Insert -> true
            is PostgresAction.Delete -> true
            is PostgresAction.Update -> {
                // A missing status key gives null on that side, so null against any present status
                // counts as a change, while two equal strings do not.
                val oldStatus = value.oldRecord["status"]?.jsonPrimitive?.content
                val newStatus = value.record["status"]?.jsonPrimitive?.content
                oldStatus != newStatus
            }
            else -> false
        }
        if (shouldRefresh) {
            Log.d("MainActivityPopUp", "Mudança relevante detectada (Minhas Corridas)")
            checkSupabase(
                currentRoute,
                uid,
                lastAwaitingCorridaData,
                isPopUpDismissedManually,
                corridaLotadaPopUp
            )
        }
    }
}
