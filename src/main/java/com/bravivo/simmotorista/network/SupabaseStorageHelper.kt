package com.bravivo.simmotorista.network

import android.content.Context
import android.net.Uri
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

object SupabaseStorageHelper {

    /**
     * Faz o upload de uma foto de perfil para o Supabase Storage e atualiza a URL no Firestore.
     */
    suspend fun uploadProfileImage(context: Context, userId: String, uri: Uri, collection: String = "motoristas"): String? {
        return try {
            // A null stream from the resolver returns null before any upload; the whole file is
            // read into memory, and the stream is closed even when reading fails.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null

            // One fixed name per user, so every upload for that user targets the same remote path.
            val remotePath = "profile_${userId}.jpg"
            val publicUrl = StorageService.uploadFile("profiles", remotePath, bytes)

            if (publicUrl != null) {
                // Atualiza a URL no Firestore
                 FirebaseFirestore.getInstance()
                    .collection(collection)
                    .document(userId)
                    .update("fotoUrl", publicUrl)
                    .await()
                publicUrl
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Faz upload de um documento e grava a URL em "documentos.<docType>" no Firestore.
     */
    suspend fun uploadDocument(context: Context, userId: String, uri: Uri, docType: String): String? {
         return try {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null

            val remotePath = "${docType}_${userId}.jpg"
            val publicUrl = StorageService.uploadFile("documents", remotePath, bytes)

            if (publicUrl != null) {
                FirebaseFirestore.getInstance()
                    .collection("motoristas")
                    .document(userId)
                    .update("documentos.$docType", publicUrl)
                    .await()
                publicUrl
            } else null
        } catch (e: Exception) {
            // Any failure, upload or Firestore, is reported to the caller only as null.
            e.printStackTrace()
            null
        }
    }
}
