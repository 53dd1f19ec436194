package com.bravivo.simmotorista.telas.dashboard.componentes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun LeilaoMotoristaScreen(navController: NavHostController) {
    Text("LeilaoMotoristaScreen")
}
