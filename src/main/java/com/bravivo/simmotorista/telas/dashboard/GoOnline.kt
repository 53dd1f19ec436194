/*
 * Marks the signed-in driver as online by setting online to true on their motoristas row in
 * Supabase; any failure is only logged and never rethrown.
 */
package com.bravivo.simmotorista.telas.dashboard

import android.util.Log
import com.google.firebase.auth.FirebaseUser
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun goOnline(currentUser: FirebaseUser?) {
    try {
        SupabaseClient.client.from("motoristas").update(buildJsonObject {
            put("online", true)
        }) {
            // Only the row whose id equals the Firebase uid is changed.
            filter { eq("id", currentUser?.uid ?: "") }
        }
    } catch (e: Exception) {
        Log.e("Dashboard", "Erro ao ficar online: ${e.message}")
    }
}
