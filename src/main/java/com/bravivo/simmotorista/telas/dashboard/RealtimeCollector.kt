/*
 * Reacts to realtime Postgres changes by deciding which ones warrant a reload, then calling
 * fetchSolicitacoes with the dashboard state handed in at construction. Every constructor value is
 * held unchanged, so isOnline is a snapshot taken when the collector was built.
 */
package com.bravivo.simmotorista.telas.dashboard

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.jsonPrimitive

internal class RealtimeCollector(
    private val isOnline: Boolean,
    private val novaSolicitacaoPopUp: MutableState<Map<String, Any>?>,
    private val motoristaSupabase: MutableState<MotoristaSupabase?>,
    private val motoristaLocalizacaoAtual: MutableState<LatLng?>,
    private val db: FirebaseFirestore,
    private val uid: String,
    private val context: Context
) : FlowCollector<PostgresAction> {
    /**
     * Runs once per emitted change, in flow order; deletes and any other action types fall through
     * to false and do nothing. Example: an update whose status stays the same is skipped, while a
     * status going from absent to set counts, since null differs from the new content.
     */
    override suspend fun emit(value: PostgresAction) {
        // Inserts always count; updates only when the status actually changed
        val isRelevant = when (value) {
            is PostgresAction.Insert -> true
            is PostgresAction.Update ->
                value.oldRecord["status"]?.jsonPrimitive?.content !=
                    value.record["status"]?.jsonPrimitive?.content
            else -> false
        }
        if (isRelevant) {
            Log.d("DashboardRealtime", "Evento relevante detectado, buscando solicitações...")
            // emit does not return until fetchSolicitacoes returns, so the flow's next event is
            // not handled before then.
            fetchSolicitacoes(isOnline, novaSolicitacaoPopUp, motoristaSupabase, motoristaLocalizacaoAtual, db, uid, context)
        }
    }
}
