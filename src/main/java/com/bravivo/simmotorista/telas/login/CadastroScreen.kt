package com.bravivo.simmotorista.telas.login

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


@Composable
fun CadastroScreen(onNavigateToLogin: () -> Unit) {
    Text("CadastroScreen")
}
