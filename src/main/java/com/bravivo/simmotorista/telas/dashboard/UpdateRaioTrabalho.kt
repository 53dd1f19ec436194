/*
 * Saves the work radius from a Compose int state into the "motoristas" table's "raio_trabalho"
 * column, on the row whose id equals the Firebase user's uid.
 */
package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.runtime.MutableIntState
import com.google.firebase.auth.FirebaseUser
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun updateRaioTrabalho(raioLocal: MutableIntState, user: FirebaseUser?) {
    try {
        SupabaseClient.client
            .from("motoristas")
            .update(
                buildJsonObject {
                    // Reads the state once, when the function is called, so later changes need
                    // another call.
                    put("raio_trabalho", raioLocal.intValue)
                },
            ) {
                filter {
                    eq("id", user?.uid ?: "")
                }
            }
    } catch (e: Exception) {
        // Erro ao atualizar raio de trabalho
    }
}
