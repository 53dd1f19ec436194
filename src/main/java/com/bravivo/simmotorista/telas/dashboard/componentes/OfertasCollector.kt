/*
 * Turns Realtime insert and update events on offers into state changes for one request and one
 * driver. Each event is decoded and ignored unless both ids match. A matching event marks that an
 * offer exists, stores its id and sets the refused flag from its status. An accepted offer plays a
 * boarding sound and calls onCorridaAceita, and a newly refused one plays a notification sound.
 * The three fields delegate to the caller's MutableStates, so every write here reaches whoever
 * reads those states.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.decodeRecord
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector que processa eventos de ofertas via Realtime.
 * 
 * Responsabilidades:
 * - Filtrar ofertas da solicitação atual
 * - Atualizar estados de oferta
 * - Reproduzir som quando a oferta é aceita ou recusada
 * 
 * @see escutarOfertas quem aciona esta coleta
 */
internal class OfertasCollector(
    private val id: String,
    private val motoristaId: String,
    private val context: Context,
    private val onCorridaAceita: (id: String) -> Unit,
    jaOfertouDelegate: MutableState<Boolean>,
    idOfertaExistenteDelegate: MutableState<String?>,
    ofertaRecusadaDelegate: MutableState<Boolean>
) : FlowCollector<PostgresAction> {
    private var jaOfertou by jaOfertouDelegate
    private var idOfertaExistente by idOfertaExistenteDelegate
    private var ofertaRecusada by ofertaRecusadaDelegate

    override suspend fun emit(value: PostgresAction) {
        // Delete and any other action yield null and are skipped by the check below.
        val oferta = when (value) {
            is PostgresAction.Insert -> value.decodeRecord<OfertaSupabase>()
            is PostgresAction.Update -> value.decodeRecord<OfertaSupabase>()
            else -> null
        }
        
        if (oferta != null && oferta.solicitacao_id == id && oferta.motorista_id == motoristaId) {
            jaOfertou = true
            idOfertaExistente = oferta.id
            // Read before it is overwritten, so a second RECUSADA event for the same offer does
            // not replay the sound.
            val estadoAntesRecusada = ofertaRecusada
            ofertaRecusada = oferta.status == "RECUSADA"
            
            when (oferta.status) {
                "ACEITA" -> {
                    // Toca o som de embarque imediatamente
                    try {
                        // A missing raw resource gives 0, so the sound is skipped rather than
                        // failing.
                        val somId = context.resources.getIdentifier("passenger_boarded_sound", "raw", context.packageName)
                        if (somId != 0) {
                            // Each player releases itself once playback ends.
                            MediaPlayer.create(context, somId)?.apply { setOnCompletionListener { it.release() } }?.start()
                        }
                    } catch (_: Exception) {}
                    // Runs even when the sound fails, since any exception above is swallowed.
                    onCorridaAceita(id)
                }
                "RECUSADA" -> {
                    // Só avisa na transição para recusada
                    if (ofertaRecusada && !estadoAntesRecusada) {
                         try {
                            val somId = context.resources.getIdentifier("notificacao", "raw", context.packageName)
                            if (somId != 0) {
                                MediaPlayer.create(context, somId)?.apply { setOnCompletionListener { it.release() } }?.start()
                            }
                        } catch (_: Exception) {}
                    }
                }
            }
        }
    }
}
