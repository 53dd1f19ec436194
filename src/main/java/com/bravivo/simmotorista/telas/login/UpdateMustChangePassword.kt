package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from

internal suspend fun updateMustChangePassword(
    onNavigateToDashboard: () -> Unit,
    context: Context,
    user: FirebaseUser,
    showPasswordChangeDialog: MutableState<Boolean>,
    isChangingPassword: MutableState<Boolean>
) {
    // Chamada de rede isolada: falha → avisa, a flag continua true no banco
    try {
        SupabaseClient.client.from("motoristas").update(
            mapOf("must_change_password" to false)
        ) {
            // Only the row whose id equals the Firebase uid is updated.
            filter { eq("id", user.uid) }
        }
        // The dialog closes and navigation happens only after the update returns without throwing.
        // After an error the dialog stays open.
        showPasswordChangeDialog.value = false
        onNavigateToDashboard()
    } catch (e: Exception) {
        Toast.makeText(context, "Erro no banco, tente novamente.", Toast.LENGTH_SHORT).show()
    } finally {
        // Sempre libera o estado de troca de senha
        isChangingPassword.value = false
    }
}
