/*
 * Uploads the Uri held in Compose state under the uid-prefixed name profile, returning the
 * upload's result or an empty string.
 */
package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ProfileImageUpload(
    private val context: Context,
    private val uid: String,
    private val profileImageUriState: MutableState<Uri?>
) {
    suspend operator fun invoke(): String {
        val fileName = "$uid/profile"
        // The state must hold a Uri before invoking; null throws here.
        val uri = profileImageUriState.value!!
        return uploadToSupabase(context, "documents", fileName, uri)
            ?: ""
    }
}
