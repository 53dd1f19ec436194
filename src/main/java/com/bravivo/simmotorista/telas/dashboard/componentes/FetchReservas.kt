package com.bravivo.simmotorista.telas.dashboard.componentes

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from

/**
 * Replaces passageiros with the reservations of corridaId, leaving out cancelled ones. After the
 * first load, a reservation not yet listed plays the notification sound. On failure the list stays
 * as it was.
 */
internal suspend fun fetchReservas(
    passageiros: SnapshotStateList<ReservaLotacao>,
    context: Context,
    corridaId: String,
    isInitialLoad: MutableState<Boolean>
) {
    try {
        val reservas = SupabaseClient.client.from("reservas").select {
            filter { eq("corrida_id", corridaId) }
        }.decodeList<ReservaLotacao>().filter { it.status_embarque != "VIAGEM_CANCELADA" }

        val temNova = !isInitialLoad.value && reservas.any { reserva -> passageiros.none { it.id == reserva.id } }
        passageiros.clear()
        passageiros.addAll(reservas)
        isInitialLoad.value = false

        if (temNova) {
            try {
                val resId = context.resources.getIdentifier("notificacao", "raw", context.packageName)
                if (resId != 0) {
                    MediaPlayer.create(context, resId)?.apply { setOnCompletionListener { it.release() } }?.start()
                }
            } catch (e: Exception) { }
        }
    } catch (e: Exception) {
        Log.e("LotacaoReservas", "Erro ao buscar reservas: ${e.message}")
    }
}
