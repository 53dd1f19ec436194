package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class CnhVersoUploadLambda(
    private val context: Context,
    private val uid: String,
    private val cnhVersoUriDelegate: MutableState<Uri?>
) {
    suspend operator fun invoke(): String {
        val fileName = "$uid/cnh_v"
        // Throws NullPointerException if no back image was chosen; the state is read at call time,
        // not construction.
        val uri = cnhVersoUriDelegate.value!!
        val url = uploadToSupabase(context, "documents", fileName, uri)
            ?: ""
        return url
    }
}
