/*
 * Stateless Compose pieces for a ride chat screen: a back arrow, a green shield icon, a centered
 * safety warning and an input placeholder text. Each emits one element and takes no parameters.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun RideChatBackIcon() {
    // A null contentDescription gives the arrow no spoken label.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
internal fun RowScope.RideChatSafetyIcon() {
    Icon(
        imageVector = Icons.Default.Shield,
        contentDescription = "Seguro",
        modifier = Modifier.padding(end = 16.dp),
        tint = Color(0xFF4CAF50)
    )
}

@Composable
internal fun RideChatSafetyNotice() {
    // Uses the small label style of the surrounding MaterialTheme.
    Text(
        text = "Por segurança, não envie dados pessoais. O chat é monitorado.",
        modifier = Modifier.padding(8.dp),
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center
    )
}

@Composable
internal fun RideChatInputPlaceholder() {
    Text(text = "Escreva aqui...")
}
