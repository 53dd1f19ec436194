/*
 * Shows a route-failure snackbar and suspends until it closes; a null message prints as "null".
 */
package com.bravivo.simmotorista.telas.corridaativa

import androidx.compose.material3.SnackbarHostState

internal suspend fun mostrarFalhaDaRota(snackbarHostState: SnackbarHostState, mensagem: String?) {
    snackbarHostState.showSnackbar("Não foi possível obter a rota: $mensagem")
}
