package com.bravivo.simmotorista.telas.corridaativa

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun DetalhesCorridaScreen(navController: NavHostController, corridaId: String) {
    Text("DetalhesCorridaScreen")
}
