/*
 * Uploads the Uri held in Compose state under the uid-prefixed name crv, returning the upload's
 * result or an empty string.
 */
package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class VehicleDocUpload(
    private val context: Context,
    private val uid: String,
    private val vehicleDocImageUriState: MutableState<Uri?>
) {
    suspend operator fun invoke(): String {
        val fileName = "$uid/crv"
        val uri = vehicleDocImageUriState.value!!
        // A null upload result is turned into "", so callers get a non-null String.
        return uploadToSupabase(context, "documents", fileName, uri)
            ?: ""
    }
}
