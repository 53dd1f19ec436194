/*
 * Records a driver's rating of a passenger in Supabase, then marks the matching reservation as
 * rated. The registrar_avaliacao RPC is tried first, falling back to a direct avaliacoes insert if
 * it throws; the reservas update follows either path.
 */
package com.bravivo.simmotorista.telas.corridaativa

import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun enviarAvaliacaoMotorista(
    corridaUiInfo: CorridaUiInfo?,
    pAvaliadoId: String,
    corridaId: String,
    nota: Int,
    comentario: String
) {
    // With no ride info or driver id, the rating is still sent with an empty evaluator id.
    val motoristaId = corridaUiInfo?.motoristaId ?: ""

    try {

        val avaliacaoParams = buildJsonObject {
            put("p_avaliador_id", motoristaId)  // Motorista que está avaliando
            put("p_avaliado_id", pAvaliadoId)   // Passageiro sendo avaliado
            put("p_corrida_id", corridaId)      // ID da corrida
            put("p_nota", nota)
            put("p_comentario", comentario)
            put("p_tipo", "MOTORISTA_AVALIA_PASSAGEIRO")
        }

        // Any exception here, whatever its cause, switches to the direct insert with the same
        // values.
        try {
            SupabaseClient.client.postgrest.rpc("registrar_avaliacao", avaliacaoParams)
        } catch (e: Exception) {
            // Se a RPC falhar, grava a avaliação diretamente na tabela
            SupabaseClient.client.from("avaliacoes").insert(
                buildJsonObject {
                    put("avaliador_id", motoristaId)
                    put("avaliado_id", pAvaliadoId)
                    put("corrida_id", corridaId)
                    put("nota", nota)
                    put("comentario", comentario)
                    put("tipo", "MOTORISTA_AVALIA_PASSAGEIRO")
                }
            )
        }

        // Matches the reservation id against pAvaliadoId, so that argument must be the reservation
        // id for any row to change.
        SupabaseClient.client.from("reservas").update(
            buildJsonObject {
                put("status_embarque", "MOTORISTA_AVALIOU_PASSAGEIRO")
            }
        ) {
            filter {
                eq("id", pAvaliadoId)
                eq("corrida_id", corridaId)
            }
        }
    } catch (e: Exception) {
        // Callers cannot tell whether the rating was saved.
        android.util.Log.e("DetalhesCorrida", "Erro ao enviar avaliação: ${e.message}")
    }
}
