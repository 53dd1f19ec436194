/*
 * Writes the requested online flag to the driver's motoristas row; if the write throws, the local
 * MotoristaSupabase is put back to currentStatus and the exception is swallowed without logging. A
 * null state stays null, since copy is skipped.
 */
package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun setOnlineStatus(
    newStatus: Boolean,
    currentStatus: Boolean,
    currentUser: FirebaseUser?,
    motoristaSupabase: MutableState<MotoristaSupabase?>
) {
    try {
        SupabaseClient.client.from("motoristas").update(buildJsonObject {
            put("online", newStatus)
        }) {
            // Only the row whose id equals the Firebase uid is changed.
            filter { eq("id", currentUser?.uid ?: "") }
        }
    } catch (e: Exception) {
        // Restore the previous status locally when the update fails
        motoristaSupabase.value = motoristaSupabase.value?.copy(online = currentStatus)
    }
}
