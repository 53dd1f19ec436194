/*
 * Holds fixed Compose UI fragments for a negotiation screen as lambda values on a singleton
 * object, so each lambda is created once when the object initializes and can be passed directly to
 * the slot parameters of Material components. None of the lambdas takes parameters or holds state.
 * The ones that use color or typography read them from MaterialTheme, so those follow whatever
 * theme is active where the slot is invoked.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by LeilaoMotoristaScreen
internal object LeilaoSlots {
    // Label of the cancel OutlinedButton
    internal val cancelarOfertaLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "CANCELAR",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The Text fills the full width so that TextAlign.Center centers the title across its
     * container. Without fillMaxWidth the Text would only be as wide as its content, and centering
     * would have no visible effect.
     */
    internal val bidDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Quanto você cobra?",
            modifier = Modifier.fillMaxWidth(),
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * The escaped dollar produces a literal dollar sign followed by a space. The fixed 24.sp size
     * does not come from the theme typography.
     */
    internal val valorPrefix: @Composable () -> Unit = {
        Text(
            text = "R\$ ",
            fontSize = 24.sp,
            fontWeight = FontWeight.Black
        )
    }

    // Header with the gavel icon, title and subtitle
    internal val header: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(20.dp).statusBarsPadding()) {
            // The enclosing Column adds 20dp of padding first and the status-bar inset inside it,
            // so the header starts below the status bar instead of under it. This row centers the
            // badge vertically against the two-line text column.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 44dp circle of primary at 10% alpha forms a tinted badge behind the 20dp icon,
                // which leaves 12dp of background on each side ((44 − 20) / 2).
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // With contentDescription set to null, accessibility services treat the icon
                    // as decorative. The title text beside it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.Gavel,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                Spacer(modifier = Modifier.width(16.dp))
                Column {
                    Text(
                        text = "PEDIDOS DISPONÍVEIS",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.5.sp,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // onSurfaceVariant and bodySmall make the subtitle visually secondary to the
                    // title above it.
                    Text(
                        text = "Negocie viagens em tempo real",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
