package com.bravivo.simmotorista.telas.dashboard

import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.utils.PreferenceManager
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.Json

/**
 * Keys the class does not declare are skipped, so a cached or server row with extra columns still
 * decodes.
 */
private val perfilJson = Json { ignoreUnknownKeys = true }

/**
 * Loads the driver's motoristas row into motoristaSupabase. The cached profile shows first; a
 * fresh row replaces it and is cached. Without a Supabase row the Firestore document fills in the
 * name and vehicle.
 */
internal suspend fun fetchProfile(
    db: FirebaseFirestore,
    uid: String,
    preferenceManager: PreferenceManager,
    motoristaSupabase: MutableState<MotoristaSupabase?>,
    carregandoPerfil: MutableState<Boolean>
) {
    // Perfil em cache enquanto a rede responde
    if (motoristaSupabase.value == null) {
        // The cache is read only when nothing is shown yet. A cached string that fails to decode
        // is dropped, and the network result decides.
        preferenceManager.getProfile(uid)?.let { cache ->
            try {
                motoristaSupabase.value = perfilJson.decodeFromString<MotoristaSupabase>(cache)
            } catch (e: Exception) { }
        }
    }
    try {
        val perfil = SupabaseClient.client.from("motoristas").select {
            filter { eq("id", uid) }
        }.decodeList<MotoristaSupabase>().firstOrNull()
        // An empty result, meaning no motoristas row for uid, falls back to Firestore. Only a
        // Supabase row is written to the cache.
        if (perfil != null) {
            motoristaSupabase.value = perfil
            preferenceManager.saveProfile(uid, perfilJson.encodeToString(MotoristaSupabase.serializer(), perfil))
        } else {
            // Sem linha no Supabase: usa o documento do Firestore
            val dados = db.collection("motoristas").document(uid).get().await().data
            // A missing Firestore document leaves whatever is shown, possibly the cached profile.
            if (dados != null) {
                motoristaSupabase.value = MotoristaSupabase(
                    id = uid,
                    nome = dados["nome"] as? String,
                    placa = dados["placa"] as? String,
                    marca = dados["marca"] as? String,
                    modelo = dados["modelo"] as? String,
                    tipo_veiculo = dados["tipo_veiculo"] as? String
                )
            }
        }
    } catch (e: Exception) {
        Log.e("DashboardPerfil", "Erro ao buscar perfil: ${e.message}")
    } finally {
        // Cleared on every path, errors included, so the loading label never sticks.
        carregandoPerfil.value = false
    }
}
