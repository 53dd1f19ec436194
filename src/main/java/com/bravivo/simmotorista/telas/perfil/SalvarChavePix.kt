/*
 * Writes a driver's PIX key to Firestore and then Supabase in separate try blocks, so a failure in
 * one does not skip the other. A toast is chosen from the two success flags. The Compose state
 * flags drive the UI: isSavingPix covers the whole call, and isEditingPix closes unless both
 * writes fail.
 */
package com.bravivo.simmotorista.telas.perfil

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient

import io.github.jan.supabase.postgrest.from

import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Saves the PIX key both in Firestore and in Supabase and reports the combined result.
internal suspend fun salvarChavePix(
    db: FirebaseFirestore,
    targetId: String,
    context: Context,
    isSavingPix: MutableState<Boolean>,
    chavePix: MutableState<String>,
    isEditingPix: MutableState<Boolean>
) {
    // Raised before the first await so the UI can show progress; the outer finally lowers it even
    // if a toast throws or the coroutine is cancelled.
    isSavingPix.value = true
    try {
        var firestoreSuccess = false
        var supabaseSuccess = false
        // Each failing backend appends its own label, so if both fail the message reads "Erro
        // Firestore; Erro Supabase (Verifique o Banco); ".
        var errorMsg = ""

        try {
            db.collection("motoristas").document(targetId).update("chavePix", chavePix.value).await()
            firestoreSuccess = true
        } catch (e: Exception) { Log.e("PerfilMotorista", "Erro Firestore PIX: ${e.message}"); errorMsg += "Erro Firestore; " }

        try {
            // Only the row whose id equals targetId is updated. Any thrown exception skips the
            // success flag.
            SupabaseClient.client.from("motoristas").update(buildJsonObject {
                put("chave_pix", chavePix.value) }) {
                filter { eq("id", targetId) }
            }

            supabaseSuccess = true
        } catch (e: Exception) { Log.e("PerfilMotorista", "Erro Supabase PIX: ${e.message}"); errorMsg += "Erro Supabase (Verifique o Banco); " }

        if (firestoreSuccess && supabaseSuccess) {
            Toast.makeText(context, "Chave PIX atualizada com sucesso!", Toast.LENGTH_SHORT).show()
            isEditingPix.value = false
        } else if (!firestoreSuccess && !supabaseSuccess) {
            // Edit mode stays open here so the user can retry.
            Toast.makeText(context, "Erro ao salvar PIX: $errorMsg", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "Atualizado parcialmente: $errorMsg", Toast.LENGTH_LONG).show()
            isEditingPix.value = false
        }
    } finally {
        isSavingPix.value = false
    }
}
