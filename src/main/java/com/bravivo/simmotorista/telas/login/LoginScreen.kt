/*
 * Signs a driver in with Firebase email and password, then passes the signed-in user to
 * checkProfileAfterLogin along with the loading flag, the password-change flag and the dashboard
 * callback. All screen state lives in remembered MutableStates. Coroutines run on the
 * composition's scope, so they are cancelled when the screen leaves. When showPasswordChangeDialog
 * turns true, a modal asks for a new password, sets it on the current Firebase user and then calls
 * updateMustChangePassword. Errors from both flows are written to the same erro state.
 */
package com.bravivo.simmotorista.telas.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Tela de entrada: autentica no Firebase e confere o perfil do motorista no Supabase.
 */
@Composable
fun LoginScreen(onNavigateToDashboard: () -> Unit, onNavigateToCadastro: (() -> Unit)? = null) {
    val auth = FirebaseAuth.getInstance()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val senha = remember { mutableStateOf("") }
    // A null erro means no message is shown. A non-null value is rendered in red under the
    // password field.
    val erro = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val showPasswordChangeDialog = remember { mutableStateOf(false) }
    val novaSenha = remember { mutableStateOf("") }
    val isChangingPassword = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Entrar", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(email.value, { email.value = it }, label = { Text("E-mail") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            senha.value, { senha.value = it }, label = { Text("Senha") },
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        erro.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While a sign-in runs, the spinner replaces the button, so a second tap cannot start a
        // parallel sign-in. Only the catch branch below clears isLoading. The success path hands
        // isLoading to checkProfileAfterLogin instead.
        if (isLoading.value) {
            CircularProgressIndicator()
        } else {
            Button(onClick = {
                erro.value = null
                isLoading.value = true
                scope.launch {
                    try {
                        // Only the email is trimmed, because spaces can be part of a password.
                        // await suspends until the Firebase task finishes and throws on failure,
                        // and the catch turns that into a message, falling back to "Falha ao
                        // entrar" when the exception has none.
                        val result = auth.signInWithEmailAndPassword(email.value.trim(), senha.value).await()
                        checkProfileAfterLogin(auth, context, onNavigateToDashboard, result.user, isLoading, showPasswordChangeDialog)
                    } catch (e: Exception) {
                        erro.value = e.message ?: "Falha ao entrar"
                        isLoading.value = false
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Entrar") }
        }
        // The "Criar conta" link exists only when a cadastro callback was passed.
        onNavigateToCadastro?.let { TextButton(onClick = it) { Text("Criar conta") } }
    }

    if (showPasswordChangeDialog.value) {
        // onDismissRequest does nothing, so back presses and outside taps cannot close this
        // dialog. It disappears only when showPasswordChangeDialog becomes false.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Troque sua senha") },
            text = {
                OutlinedTextField(
                    novaSenha.value, { novaSenha.value = it }, label = { Text("Nova senha") },
                    visualTransformation = PasswordVisualTransformation()
                )
            },
            confirmButton = {
                Button(enabled = !isChangingPassword.value, onClick = {
                    val user = auth.currentUser ?: return@Button
                    isChangingPassword.value = true
                    scope.launch {
                        try {
                            // A click with no current user returns before anything changes.
                            // isChangingPassword keeps Salvar disabled until the catch resets it.
                            // A failure message goes to erro, which is drawn in the column behind
                            // the dialog, not inside it.
                            user.updatePassword(novaSenha.value).await()
                            updateMustChangePassword(onNavigateToDashboard, context, user, showPasswordChangeDialog, isChangingPassword)
                        } catch (e: Exception) {
                            erro.value = e.message ?: "Falha ao trocar a senha"
                            isChangingPassword.value = false
                        }
                    }
                }) { Text("Salvar") }
            }
        )
    }
}
