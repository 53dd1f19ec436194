/*
 * Listens for ride updates on a realtime channel and turns the ones for this driver into lotação
 * state. Only Update actions whose motorista_id equals uid and whose status is LOTACAO_ATIVA are
 * handled; everything else is dropped. The new seat count is compared with lotacaoAtivaData to
 * decide whether to play a notification sound. A fresh map is then passed to onLotacaoDataChange.
 * lotacaoAtivaData is only read here.
 */
package com.bravivo.simmotorista.telas.dashboard

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

suspend fun subscribeRideFeed(
    channelRide: RealtimeChannel,
    flowRide: Flow<PostgresAction>,
    uid: String,
    lotacaoAtivaData: MutableState<Map<String, Any?>?>,
    context: Context,
    onLotacaoDataChange: (Map<String, Any?>?) -> Unit
) {
    channelRide.subscribe()
    flowRide.collect { action ->
        if (action is PostgresAction.Update) {
            val record = action.record
            val motoristaId = record["motorista_id"]?.jsonPrimitive?.content ?: ""
            if (motoristaId == uid) {
                val status = record["status"]?.jsonPrimitive?.content
                if (status == "LOTACAO_ATIVA") {
                    // A missing or null count falls back to vagas_totais, then to 0.
                    val newVagas = record["vagas"]?.jsonPrimitive?.intOrNull ?: record["vagas_totais"]?.jsonPrimitive?.intOrNull ?: 0
                    // Compared with the current lotação state, so each drop plays the sound once.
                    val oldVagas = lotacaoAtivaData.value?.get("vagas") as? Int ?: 0
                    
                    // Toca som somente se a quantidade de vagas cair
                    if (newVagas < oldVagas && newVagas >= 0) {
                        // Any failure while finding or playing the sound is swallowed, so the
                        // update still reaches the callback.
                        try {
                            // Busca o recurso de som pelo nome; 0 quando não existe
                            val resId = context.resources.getIdentifier("notificacao", "raw", context.packageName)
                            if (resId != 0) {
                                // Each player releases itself once playback finishes; if create
                                // returns null, nothing plays.
                                MediaPlayer.create(context, resId)?.apply { setOnCompletionListener { it.release() } }?.start()
                            }
                        } catch (e: Exception) { }
                    }

                    val id = record["id"]?.jsonPrimitive?.content ?: ""
                    val letreiro = record["destino"]?.jsonPrimitive?.content ?: ""
                    val via = record["via"]?.jsonPrimitive?.content ?: ""
                    val valor = record["valor_total"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    
                    // The keys are renamed: destino becomes letreiro and valor_total becomes
                    // valor, which is 0.0 when absent or not numeric.
                    onLotacaoDataChange(mapOf(
                        "id" to id,
                        "letreiro" to letreiro,
                        "via" to via,
                        "vagas" to newVagas,
                        "valor" to valor
                    ))
                }
            }
        }
    }
}
