package com.bravivo.simmotorista.telas.dashboard.componentes

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CancellationException

/**
 * Cancela a oferta existente do motorista para esta solicitação.
 * 
 * @param idOfertaExistente Estado com o ID da oferta a cancelar
 * @param context Contexto Android para exibir mensagens
 * @param jaOfertou Estado mutável de oferta
 */
internal suspend fun cancelarOferta(
    idOfertaExistente: MutableState<String?>,
    context: Context,
    jaOfertou: MutableState<Boolean>
) {
    try {
        // With no offer id, nothing is deleted, the states stay as they are and no toast is shown.
        val ofertaId = idOfertaExistente.value ?: return
        SupabaseClient.client.from("ofertas_corridas").delete {
            filter { eq("id", ofertaId) }
        }
        // States are cleared only after the delete call returns; if it throws, they keep the old
        // offer and the driver is told.
        jaOfertou.value = false
        idOfertaExistente.value = null
        android.widget.Toast.makeText(context, "Oferta cancelada", android.widget.Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        android.widget.Toast.makeText(context, "Erro ao cancelar a oferta", android.widget.Toast.LENGTH_SHORT).show()
    }
}
