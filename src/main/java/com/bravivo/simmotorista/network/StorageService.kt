package com.bravivo.simmotorista.network

import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StorageService {
    private val storage = SupabaseClient.client.storage

    suspend fun uploadFile(bucketName: String, fileName: String, byteArray: ByteArray): String? {
        return withContext(Dispatchers.IO) {
            try {
                android.util.Log.d("StorageService", "Iniciando upload para bucket: $bucketName, path: $fileName. Size: ${byteArray.size} bytes")
                val bucket = storage.from(bucketName)
                bucket.upload(path = fileName, data = byteArray) {
                    // Upsert overwrites an existing object at the same path instead of failing, so
                    // re-uploading under one file name replaces it.
                    upsert = true
                }
                
                // URL pública do arquivo enviado, montada a partir do endereço configurado
                val url = "${com.bravivo.simmotorista.utils.GlobalConfig.supabaseUrl}/storage/v1/object/public/$bucketName/$fileName"
                android.util.Log.d("StorageService", "Upload concluído. URL final: $url")
                // The returned URL is built from the configured address, not read back from the
                // bucket, so it only resolves if the bucket is public.
                url
            } catch (e: Exception) {
                android.util.Log.e("StorageService", "ERRO NO UPLOAD: ${e.message}", e)
                null
            }
        }
    }

    suspend fun deleteFile(bucketName: String, fileName: String) {
        withContext(Dispatchers.IO) {
            try {
                val bucket = storage.from(bucketName)
                bucket.delete(fileName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
