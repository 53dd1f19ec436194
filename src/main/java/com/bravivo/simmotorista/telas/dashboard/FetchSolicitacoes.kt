package com.bravivo.simmotorista.telas.dashboard

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.corridaativa.calcularDistanciaMetros
import com.bravivo.simmotorista.telas.dashboard.componentes.SolicitacaoSupabase
import com.bravivo.simmotorista.utils.RideManager
import io.github.jan.supabase.postgrest.from

/**
 * Puts the newest open passenger request (AGUARDANDO_MOTORISTA) whose origin lies within the
 * driver's raio_trabalho (km) into novaSolicitacaoPopUp, or null when there is none or the driver
 * is offline. Without a radius every open request counts; with a radius but no known position
 * none does. A request not shown before plays the notification sound.
 */
internal suspend fun fetchSolicitacoes(
    isOnline: Boolean,
    novaSolicitacaoPopUp: MutableState<Map<String, Any>?>,
    motoristaSupabase: MutableState<MotoristaSupabase?>,
    motoristaLocalizacaoAtual: MutableState<LatLng?>,
    db: FirebaseFirestore,
    uid: String,
    context: Context
) {
    // Offline clears any popup without querying.
    if (!isOnline) {
        novaSolicitacaoPopUp.value = null
        return
    }
    try {
        val abertas = SupabaseClient.client.from("solicitacoes_corridas").select {
            filter { eq("status", "AGUARDANDO_MOTORISTA") }
        }.decodeList<SolicitacaoSupabase>()

        val raioKm = motoristaSupabase.value?.raio_trabalho
        val posicao = motoristaLocalizacaoAtual.value
        // Requests the driver dismissed are dropped first. "Newest" compares created_at as
        // strings, and a missing created_at counts as the empty string, so it ranks oldest.
        val solicitacao = abertas
            .filter { !RideManager.ridesToIgnoreForPopup.contains(it.id) }
            .filter {
                // raio_trabalho is in km and the distance is in metres. For example, a radius of
                // 10 accepts origins up to 10000 m away. A null position rejects every request
                // unless there is no radius.
                raioKm == null || (posicao != null &&
                    calcularDistanciaMetros(posicao, LatLng(it.origem_lat, it.origem_lng)) <= raioKm * 1000f)
            }
            .maxByOrNull { it.created_at ?: "" }

        if (solicitacao == null) {
            novaSolicitacaoPopUp.value = null
            return
        }
        // Compares with the id already on screen, so finding the same request on a later fetch
        // does not replay the sound.
        val isNova = solicitacao.id != novaSolicitacaoPopUp.value?.get("id")
        novaSolicitacaoPopUp.value = mapOf(
            "id" to solicitacao.id,
            "passageiro_nome" to (solicitacao.passageiro_nome ?: "Passageiro"),
            "origem" to (solicitacao.origem ?: ""),
            "destino" to (solicitacao.destino ?: ""),
            "valor" to (solicitacao.valor_final ?: 0.0),
            "vagas" to solicitacao.vagas
        )
        if (isNova) {
            try {
                // The sound is looked up by name, and 0 means no such raw resource, so nothing
                // plays. The player releases itself when playback ends. Sound errors are swallowed
                // so they cannot cancel the popup that was already set.
                val resId = context.resources.getIdentifier("notificacao", "raw", context.packageName)
                if (resId != 0) {
                    MediaPlayer.create(context, resId)?.apply { setOnCompletionListener { it.release() } }?.start()
                }
            } catch (e: Exception) { }
        }
    } catch (e: Exception) {
        Log.e("DashboardRealtime", "Erro ao buscar solicitações: ${e.message}")
    }
}
