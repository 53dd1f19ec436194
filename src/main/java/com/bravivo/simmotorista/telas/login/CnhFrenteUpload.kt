/*
 * Uploads the Uri held in Compose state under the uid-prefixed name cnh_f, returning the upload's
 * result or an empty string.
 */
package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class CnhFrenteUpload(
    private val context: Context,
    private val uid: String,
    private val cnhFrenteUriState: MutableState<Uri?>
) {
    suspend operator fun invoke(): String {
        val fileName = "$uid/cnh_f"
        // Set the state before invoking; a null value throws here.
        val uri = cnhFrenteUriState.value!!
        return uploadToSupabase(context, "documents", fileName, uri)
            ?: ""
    }
}
