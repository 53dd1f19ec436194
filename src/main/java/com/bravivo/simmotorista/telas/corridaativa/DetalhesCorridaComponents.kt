/*
 * Draws one passenger row for an active ride, showing the name, the boarding status and, while the
 * passenger waits or is being fetched, the driver's distance. It ends with a single action button
 * chosen from the status string. PassageiroListItem decides which button appears and whether it is
 * enabled, using the ride status, navigation phase, current target passenger and closeness to the
 * final destination. ActionButton draws the button, and the caller's handlers receive the clicks.
 */
package com.bravivo.simmotorista.telas.corridaativa

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Status strings must match exactly; any status not listed falls to the else branch, which shows
 * the raw string and no button.
 */
@Composable
fun PassageiroListItem(
    passageiro: PassageiroReservaInfo,
    isAlvoAtual: Boolean,
    faseNavegacao: String,
    corridaUiInfo: CorridaUiInfo?,
    passageiroAlvoId: String?,
    proximoDoDestinoFinal: Boolean,
    onBuscarClick: () -> Unit,
    onEmbarcarClick: () -> Unit,
    onDesembarcarClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all the width left over, which keeps the button at the
        // row's right end.
        Column(modifier = Modifier.weight(1f)) {
            Text(passageiro.nome, fontWeight = FontWeight.Bold)
            Text("Status: ${passageiro.statusEmbarque.formatStatus()}", fontSize = 12.sp)
            // Distance appears only when it is non-null and the passenger is AGUARDANDO or
            // BUSCANDO; later statuses hide it.
            if (passageiro.distanciaMotorista != null && (passageiro.statusEmbarque == "AGUARDANDO" || passageiro.statusEmbarque == "BUSCANDO")) {
                // The format rounds to whole metres, so 152.6 prints as "153m".
                Text("Distância: ${"%.0f".format(passageiro.distanciaMotorista)}m", fontSize = 12.sp, fontStyle = FontStyle.Italic)
            }
        }
        when (passageiro.statusEmbarque) {
            "AGUARDANDO" -> {
                // A null corridaUiInfo makes the first test false, so the button is disabled. If
                // another passenger is the target (passageiroAlvoId set, isAlvoAtual false), it
                // also stays disabled.
                val podeBuscar = corridaUiInfo?.status == "EM_ANDAMENTO" &&
                        (isAlvoAtual || passageiroAlvoId == null) &&
                        faseNavegacao != "NAVEGANDO_PARA_DESTINO_FINAL"
                ActionButton("Buscar", onBuscarClick, Icons.AutoMirrored.Filled.DirectionsRun, enabled = podeBuscar)
            }
            "PROXIMO_EMBARQUE" -> {
                ActionButton("Embarcar", onEmbarcarClick, Icons.Filled.DirectionsCar)
            }
            "BUSCANDO" -> {
                // BUSCANDO and EMBARCADO only display progress, using an empty handler and a
                // disabled button.
                ActionButton("Buscando...", {}, Icons.Filled.HourglassTop, false)
            }
            "EMBARCADO" -> {
                ActionButton("A Bordo", {}, Icons.Filled.CheckCircle, false) // Botão desabilitado
            }
            "A_BORDO_VIAGEM_FINAL" -> {
                // Drop-off can be pressed only while the caller reports the driver is near the
                // final destination.
                ActionButton("Desembarcar", onDesembarcarClick, Icons.Filled.ThumbUp, enabled = proximoDoDestinoFinal)
            }
            "VIAGEM_CONCLUIDA_PASSAGEIRO" -> {
                // The fixed green tint keeps the check icon coloured even though the button is
                // disabled.
                ActionButton("Concluído", {}, Icons.Filled.CheckCircle, false, Color(0xFF388E3C))
            }
            else -> {
                Text(passageiro.statusEmbarque, modifier = Modifier.padding(end = 8.dp))
            }
        }
    }
}

@Composable
fun ActionButton(text: String, onClick: () -> Unit, icon: androidx.compose.ui.graphics.vector.ImageVector, enabled: Boolean = true, tint: Color = Color.Unspecified) {
    // Without a tint of its own the icon takes the content color, or gray when disabled; a tint
    // passed in always shows, as the green Concluído check.
    val corIcone = if (tint != Color.Unspecified) tint else if (enabled) LocalContentColor.current else Color.Gray
    // Start padding separates the button from the text column.
    Button(onClick = onClick, modifier = Modifier.padding(start = 8.dp), enabled = enabled) {
        Icon(icon, contentDescription = text, tint = corIcone)
        Spacer(Modifier.size(ButtonDefaults.IconSpacing))
        Text(text, fontSize = 12.sp)
    }
}
