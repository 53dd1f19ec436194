/*
 * Moves one passenger's reservation in the Supabase reservas table to the finished-trip,
 * awaiting-rating boarding status.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import com.bravivo.simmotorista.network.SupabaseClient

import io.github.jan.supabase.postgrest.from

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Any error is only logged, so the caller never learns whether the boarding status changed.
 */
suspend fun atualizarStatusEmbarqueReserva(info: PassageiroReservaInfo, corridaId: String) {
            try {
                SupabaseClient.client.from("reservas").update(
                    buildJsonObject {
                        put("status_embarque", "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO")
                    }
                ) {
                    // Both filters must match, so the row whose id equals passageiroId is changed
                    // only when it also belongs to corridaId; a reservation linked to another ride
                    // is left unchanged.
                    filter {
                        eq("id", info.passageiroId)
                        eq("corrida_id", corridaId)
                    }
                }
            } catch (e: Exception) {
                Log.e("DetalhesCorrida", "Erro ao atualizar o status da reserva: ${e.message}")
            }
        }
