/*
 * Handles ride events taken from a flow. For each new reservation or cancellation, it plays a raw
 * sound resource found by name at runtime, then shows a long snackbar that names the passenger in
 * upper case. Because showSnackbar suspends until the snackbar is dismissed or its action is
 * pressed, emit does not return, and the next event waits, until then. Pressing VER on a
 * reservation snackbar sets the shared passenger-list flag to true.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DetalhesCorridaEventCollector(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val mostrarListaPassageiros: MutableState<Boolean>
) : FlowCollector<CorridaEvent> {

    override suspend fun emit(value: CorridaEvent) {
        Log.d("DetalhesCorrida", "Evento recebido no Compose: $value")
        when (value) {
            is CorridaEvent.NovaReserva -> {
                try {
                    val resId = context.resources.getIdentifier("notificacao", "raw", context.packageName)
                    // getIdentifier gives 0 when no such resource exists, so no sound plays; the
                    // completion listener releases each player once playback ends.
                    if (resId != 0) MediaPlayer.create(context, resId)?.apply { setOnCompletionListener { it.release() } }?.start()
                } catch (e: Exception) { Log.e("DetalhesCorrida", "Erro ao tocar som: ${e.message}") }

                // For nome "ana" and vagas 2 the text is "ANA reservou 2 vaga(s)!".
                val mensagem = "${value.nome.uppercase()} reservou ${value.vagas} vaga(s)!"
                val result = snackbarHostState.showSnackbar(
                    message = mensagem,
                    actionLabel = "VER",
                    duration = SnackbarDuration.Long
                )
                // Only the action button opens the list; a timeout or dismissal leaves the flag as
                // it was.
                if (result == SnackbarResult.ActionPerformed) mostrarListaPassageiros.value = true
            }
            is CorridaEvent.ReservaCancelada -> {
                try {
                    var resId = context.resources.getIdentifier("cancel_sound", "raw", context.packageName)
                    if (resId != 0) {
                        MediaPlayer.create(context, resId)?.apply { setOnCompletionListener { it.release() } }?.start()
                    } else {
                        // Fallback para notificacao se cancel_sound não existir
                        resId = context.resources.getIdentifier("notificacao", "raw", context.packageName)
                        if (resId != 0) MediaPlayer.create(context, resId)?.apply { setOnCompletionListener { it.release() } }?.start()
                    }
                } catch (e: Exception) {}

                val mensagem = "ATENÇÃO: ${value.nome.uppercase()} cancelou a reserva."
                snackbarHostState.showSnackbar(
                    message = mensagem,
                    duration = SnackbarDuration.Long
                )
            }
        }
    }
}
