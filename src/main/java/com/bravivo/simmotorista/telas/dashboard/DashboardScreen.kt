package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun DashboardScreen(navController: NavHostController, tab: Int) {
    Text("DashboardScreen")
}
