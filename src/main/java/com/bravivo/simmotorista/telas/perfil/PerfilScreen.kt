package com.bravivo.simmotorista.telas.perfil

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun PerfilScreen(navController: NavHostController) {
    Text("PerfilScreen")
}
