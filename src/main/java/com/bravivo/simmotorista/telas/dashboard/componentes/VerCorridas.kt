/*
 * Shows a bottom sheet with at most the first two rides of a list as cards. Each card shows
 * origin, destination, value and seats from the ride's data map, and a tap passes the ride id to
 * onCorridaClick. The caller owns the visibility flag and must clear showModal in onDismissRequest
 * for the sheet to leave the screen.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VerCorridasModal(
    showModal: Boolean,
    onDismissRequest: () -> Unit,
    corridas: List<CorridaInfoModal>,
    onCorridaClick: (String) -> Unit
) {
    // With showModal false nothing is composed, so the sheet and its cards lose their remembered
    // state and start fresh on the next open.
    if (showModal) {
        ModalBottomSheet(onDismissRequest = onDismissRequest) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Minhas Corridas", fontSize = 20.sp)

                // Exibe apenas os dois primeiros cards de teste, se existirem.
                if (corridas.isEmpty()) {
                    Text("Nenhuma corrida encontrada para teste.", modifier = Modifier.padding(top = 16.dp))
                } else {
                    // Exibe o PRIMEIRO card de teste
                    val corridaDeTeste1 = corridas.first()
                    // Calling first() is reached only when the empty branch above has been ruled
                    // out, since first() throws on an empty list.
                    Log.d("VerCorridasModal", "Exibindo card de teste para corrida ID: ${corridaDeTeste1.id}")
                    CorridaCard(corridaInfo = corridaDeTeste1, onCorridaClick = onCorridaClick)

                    // Se houver uma segunda, exibe também
                    if (corridas.size > 1) {
                        // Index 1 exists only when size is above one; with five rides, indices 2
                        // to 4 are never shown.
                        val corridaDeTeste2 = corridas[1]
                        Log.d("VerCorridasModal", "Exibindo SEGUNDO card de teste para corrida ID: ${corridaDeTeste2.id}")
                        CorridaCard(corridaInfo = corridaDeTeste2, onCorridaClick = onCorridaClick)
                    }
                }
            }
        }
    }
}

@Composable
fun CorridaCard(
    corridaInfo: CorridaInfoModal,
    onCorridaClick: (String) -> Unit
) {
    // Keyed on corridaInfo, so when another ride takes this card's place its origin is shown.
    var cardText by remember(corridaInfo) { mutableStateOf("Origem: ${corridaInfo.data["origem"] ?: "N/A"}") }
    // Logs on every recomposition, so the logged text shows whether a tap has replaced the origin
    // line.
    Log.d("CorridaCard", "Renderizando CorridaCard para ID: ${corridaInfo.id}, Texto Atual: $cardText")

    val cardModifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp)

    // Mantém a ação de clique enquanto corridaInfo e onCorridaClick não mudarem
    val action = remember(corridaInfo, onCorridaClick) {
        {
            Log.d("VerCorridas.CorridaCard", "DENTRO DO CLICKABLE! ID da Corrida: ${corridaInfo.id}")
            // The clicked text lasts only while the same corridaInfo is passed in, because
            // cardText's remember is keyed on it and resets to the origin line on a new ride.
            cardText = "CLICADO! ID: ${corridaInfo.id}"
            // The card's own text is updated before the id is handed to the caller.
            onCorridaClick(corridaInfo.id)
        }
    }

    Card(
        modifier = cardModifier.clickable(onClick = action),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = cardText)
            // A missing key shows "N/A". Present values go through a string template, so a valor
            // of 25.5 renders as "Valor: R$ 25.5".
            Text(text = "Destino: ${corridaInfo.data["destino"] ?: "N/A"}")
            Text(text = "Valor: R$ ${corridaInfo.data["valor"] ?: "N/A"}")
            Text(text = "Vagas: ${corridaInfo.data["vagas"] ?: "N/A"}")
        }
    }
}
