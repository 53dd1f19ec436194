/*
 * Shows a bottom navigation bar built from abas and swaps the content by the selected index. The
 * index starts from the tab argument and is remembered keyed on it. Navigating with a different
 * tab therefore resets the selection, while taps only change local state. HomeTab can switch to
 * the Leilão tab through onAbrirLeilao.
 */
package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.bravivo.simmotorista.telas.carteira.CarteiraScreen
import com.bravivo.simmotorista.telas.dashboard.componentes.LeilaoMotoristaScreen
import com.bravivo.simmotorista.telas.perfil.PerfilScreen

/**
 * The position of each pair is the aba value that the when below maps to a screen, so reordering
 * this list changes which screen each item opens.
 */
private val abas = listOf(
    "Início" to Icons.Filled.Home,
    "Leilão" to Icons.Filled.Gavel,
    "Carteira" to Icons.Filled.AccountBalanceWallet,
    "Perfil" to Icons.Filled.Person
)

/**
 * Dashboard do motorista: barra inferior com as abas início, leilão, carteira e perfil; abre na
 * aba que a rota indica.
 */
@Composable
fun DashboardScreen(navController: NavHostController, tab: Int) {
    var aba by remember(tab) { mutableIntStateOf(tab) }
    Scaffold(bottomBar = {
        NavigationBar {
            abas.forEachIndexed { i, (nome, icone) ->
                NavigationBarItem(selected = aba == i, onClick = { aba = i }, icon = { Icon(icone, null) }, label = { Text(nome) })
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding)) {
            // 0 and any out-of-range value, such as 7 or -1, fall to HomeTab. With an out-of-range
            // value no bar item shows as selected.
            when (aba) {
                1 -> LeilaoMotoristaScreen(navController)
                2 -> CarteiraScreen()
                3 -> PerfilScreen(navController)
                else -> HomeTab(navController, onAbrirLeilao = { aba = 1 })
            }
        }
    }
}
