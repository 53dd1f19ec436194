package com.bravivo.simmotorista.telas.afiliados

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


@Composable
fun AfiliadosScreen(onBack: () -> Unit) {
    Text("AfiliadosScreen")
}
