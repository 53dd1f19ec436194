/*
 * Sends a driver's offer on a ride request to the Supabase "ofertas_corridas" table, then updates
 * the caller's Compose state. The offer id kept in idOfertaExistente lets a later send reuse the
 * same row. Any failure is shown as a toast and leaves all state unchanged.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase
import io.github.jan.supabase.postgrest.from
import java.util.UUID

internal suspend fun enviarOferta(
    id: String,
    motoristaId: String,
    totalComAdicional: Double,
    valor: Double,
    adicionalColeta: Double,
    motoristaSupabase: MotoristaSupabase?,
    context: Context,
    idOfertaExistente: MutableState<String?>,
    jaOfertou: MutableState<Boolean>,
    ofertaRecusada: MutableState<Boolean>,
    showBidDialog: MutableState<Boolean>
) {
    try {
        // Reuses the id of an earlier offer so the upsert replaces it
        val ofertaId = idOfertaExistente.value ?: UUID.randomUUID().toString()

        // Falls back to "Motorista" when no user is signed in or the user has no display name.
        val nomeMotorista = FirebaseAuth.getInstance().currentUser?.displayName ?: "Motorista"

        // valor stores the total passed in as totalComAdicional, while the base value and
        // collection surcharge are stored separately. The rating defaults to 5.0 when
        // motoristaSupabase is null.
        val novaOferta = OfertaSupabase(
            id = ofertaId,
            solicitacao_id = id,
            motorista_id = motoristaId,
            motorista_nome = nomeMotorista,
            valor = totalComAdicional,
            valor_base = valor,
            adicional_coleta = adicionalColeta,
            status = "PENDENTE",
            motorista_nota = motoristaSupabase?.avaliacao_media ?: 5.0
        )
        SupabaseClient.client.from("ofertas_corridas").upsert(novaOferta)

        // These updates run only after the upsert returns, so a failed send keeps the dialog open
        // and stores no id.
        idOfertaExistente.value = ofertaId
        jaOfertou.value = true
        ofertaRecusada.value = false
        showBidDialog.value = false
        Toast.makeText(context, "Proposta enviada!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // If the exception has no message, the toast reads "Erro: null".
        Toast.makeText(context, "Erro: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
