package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.bravivo.simmotorista.network.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

/**
 * Routes after sign-in by the driver's profile: GERENTE is signed out, must_change_password opens
 * the dialog, anything else goes to the dashboard.
 */
internal suspend fun checkProfileAfterLogin(
    auth: FirebaseAuth,
    context: Context,
    onNavigateToDashboard: () -> Unit,
    user: FirebaseUser?,
    isLoading: MutableState<Boolean>,
    showPasswordChangeDialog: MutableState<Boolean>
) {
    val uid = user?.uid ?: ""
    // Chamada de rede isolada: falha → continua ao dashboard,
    // distinta da decisão de role/senha após sucesso da chamada.
    val result = try {
        SupabaseClient.client.from("motoristas").select(columns = Columns.ALL) {
            filter { eq("id", uid) }
        }
    } catch (e: Exception) {
        onNavigateToDashboard() // Se falhar a rede, deixa passar
        return
    }
    try {
        // No row gives null and goes to the dashboard, as does a decoding failure.
        val meuPerfil = result.decodeList<RegistrationSupabase>().firstOrNull()
        // TRAVA DE SEGURANÇA: Impede que Gerentes entrem no App do Motorista
        if (meuPerfil != null && meuPerfil.role == "GERENTE") {
            // isLoading is cleared only where the user stays on the login screen.
            isLoading.value = false
            auth.signOut()
            Toast.makeText(context, "Acesso negado. Use o Portal do Gerente Web.", Toast.LENGTH_LONG).show()
        } else if (meuPerfil != null && meuPerfil.must_change_password) {
            // Perfil marcado para troca de senha → abre o diálogo de troca.
            isLoading.value = false
            showPasswordChangeDialog.value = true
        } else {
            onNavigateToDashboard()
        }
    } catch (e: Exception) {
        onNavigateToDashboard()
    }
}
