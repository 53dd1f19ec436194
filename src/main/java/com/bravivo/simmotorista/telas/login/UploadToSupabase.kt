package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.net.Uri
import android.util.Log
import com.bravivo.simmotorista.network.StorageService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lê o arquivo do Uri e o envia ao bucket; devolve a URL pública, ou null se a leitura ou o
 * upload falhar.
 */
internal suspend fun uploadToSupabase(context: Context, bucket: String, fileName: String, uri: Uri): String? {
    return try {
        val bytes = withContext(Dispatchers.IO) {
            // If the resolver gives no stream, the function returns null without uploading; use
            // closes the stream even when readBytes throws.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: return null
        StorageService.uploadFile(bucket, fileName, bytes)
    } catch (e: Exception) {
        // Any exception while reading or uploading is logged and turned into null.
        Log.e("Registration", "Erro ao ler arquivo para upload: ${e.message}")
        null
    }
}
