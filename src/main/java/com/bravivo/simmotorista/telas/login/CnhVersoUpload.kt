/*
 * Uploads the Uri held in Compose state under the uid-prefixed name cnh_v, returning the upload's
 * result or an empty string.
 */
package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class CnhVersoUpload(
    private val context: Context,
    private val uid: String,
    private val cnhVersoUriState: MutableState<Uri?>
) {
    suspend operator fun invoke(): String {
        // For uid "abc" this gives "abc/cnh_v".
        val fileName = "$uid/cnh_v"
        val uri = cnhVersoUriState.value!!
        return uploadToSupabase(context, "documents", fileName, uri)
            ?: ""
    }
}
