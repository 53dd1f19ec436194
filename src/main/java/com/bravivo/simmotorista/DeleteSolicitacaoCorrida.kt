/*
 * Removes the solicitacoes_corridas row whose id column equals the given id, through the shared
 * Supabase client's Postgrest delete, in a suspend call.
 */
package com.bravivo.simmotorista

import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from

suspend fun deleteSolicitacaoCorrida(id: String) {
    try {
        SupabaseClient.client.from("solicitacoes_corridas")
            .delete { filter { eq("id", id) } }
    } catch (_: Exception) {
        // Delete failures are ignored.
    }
}
