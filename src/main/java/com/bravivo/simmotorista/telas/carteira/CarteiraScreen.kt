package com.bravivo.simmotorista.telas.carteira

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


@Composable
fun CarteiraScreen() {
    Text("CarteiraScreen")
}
