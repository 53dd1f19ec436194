package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class VehicleDocUploadLambda(
    private val context: Context,
    private val uid: String,
    private val vehicleDocImageUriDelegate: MutableState<Uri?>
) {
    suspend operator fun invoke(): String {
        // Each user gets one fixed object name per document, so a second upload targets the same
        // path.
        val fileName = "$uid/crv"
        val uri = vehicleDocImageUriDelegate.value!!
        val url = uploadToSupabase(context, "documents", fileName, uri)
            ?: ""
        return url
    }
}
