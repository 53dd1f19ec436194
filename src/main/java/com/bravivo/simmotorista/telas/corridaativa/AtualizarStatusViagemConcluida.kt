package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// --- FUNÇÃO AUXILIAR PARA SUPABASE ---
suspend fun atualizarStatusViagemConcluida(passageiro: PassageiroReservaInfo, corridaId: String) {
    // Any exception is only logged; the caller gets no signal that the status was not written.
    try {
        SupabaseClient.client.from("reservas")
            .update(buildJsonObject {
                put("status_embarque", "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO")
            }) {
                filter {
                    // The "id" column is matched against the passenger id, and the ride id narrows
                    // the update to this ride.
                    eq("id", passageiro.passageiroId)
                    eq("corrida_id", corridaId)
                }
            }
    } catch (e: Exception) {
        Log.e("DetalhesCorrida", "Erro ao concluir a viagem do passageiro: ${e.message}")
    }
}
