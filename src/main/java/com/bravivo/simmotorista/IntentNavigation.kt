package com.bravivo.simmotorista

import androidx.navigation.NavHostController

/**
 * Both extras are read independently, so an intent carrying both pushes the ride details first and
 * then the dashboard tab on top.
 */
internal fun navigateFromIntent(activity: MainActivity, navController: NavHostController) {
    // Caso1: Abertura direta nos detalhes de uma corrida
    val openCorridaId = activity.intent.getStringExtra("OPEN_CORRIDA_ID")
    openCorridaId?.let {
        navController.navigate("detalhesCorrida/$it")
    }

    // Caso2: Abertura direta em uma aba do dashboard
    val goToTab = activity.intent.getIntExtra("GO_TO_TAB", -1) // -1 = Não usado
    // -1 is the default when GO_TO_TAB is absent, so a real tab index can never be -1.
    if (goToTab != -1) {
        navController.navigate("dashboard?tab=$goToTab")
    }
}
