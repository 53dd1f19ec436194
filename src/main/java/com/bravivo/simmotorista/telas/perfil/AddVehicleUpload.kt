/*
 * Reads the chosen vehicle photo into memory, uploads it through StorageService to the "documents"
 * bucket, and passes the entered fields and the photo URL to onVehicleAdded as a map marked
 * "Ativo". isUploading stays true for the whole run.
 */
package com.bravivo.simmotorista.telas.perfil

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.bravivo.simmotorista.network.StorageService

suspend fun addVehicleUpload(
    context: Context,
    onVehicleAdded: (Map<String, Any>) -> Unit,
    isUploading: MutableState<Boolean>,
    fotoUri: MutableState<Uri?>,
    userId: String,
    marca: MutableState<String>,
    modelo: MutableState<String>,
    placa: MutableState<String>,
    cor: MutableState<String>,
    ano: MutableState<String>,
    tipoVeiculoDialog: MutableState<String>
) {
    isUploading.value = true
    try {
        var urlFinal: String? = null
        // fotoUri must be set before the call; a null value throws here and is handled by the
        // catch.
        val bytes = context.contentResolver.openInputStream(fotoUri.value!!)?.use { it.readBytes() }
        if (bytes != null) {
            // Each upload gets its own path, userId/v_<current millis>.jpg.
            val fileName = "$userId/v_${System.currentTimeMillis()}.jpg"
            urlFinal = StorageService.uploadFile("documents", fileName, bytes)
        }
        // If no stream could be opened, the map is still sent, with an empty photo URL.
        val veiculoMap = mapOf(
            "marca" to marca.value,
            "modelo" to modelo.value,
            "placa" to placa.value,
            "cor" to cor.value,
            "ano" to ano.value,
            "fotoVeiculoUrl" to (urlFinal ?: ""),
            "tipo_veiculo" to tipoVeiculoDialog.value,
            "status" to "Ativo"
        )
        onVehicleAdded(veiculoMap)
    } catch (e: Exception) {
        // Any failure, such as a photo that can't be read, drops the vehicle without calling
        // onVehicleAdded, and the user is told.
        e.printStackTrace()
        Toast.makeText(context, "Erro ao adicionar veículo", Toast.LENGTH_SHORT).show()
    } finally {
        // This is in finally so the flag clears on both success and failure.
        isUploading.value = false
    }
}
