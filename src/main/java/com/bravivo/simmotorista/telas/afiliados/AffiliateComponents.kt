package com.bravivo.simmotorista.telas.afiliados

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Building blocks of the affiliate dashboard used by its shared lambdas.

/**
 * White card holding the income simulation; its body is `earningsStructureBody`.
 */
@Composable
fun EarningsStructureCard() {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        content = AffiliateDashboardSlots.earningsStructureBody,
    )
}

/**
 * Shown when the driver has no one in the network yet; the icon circle is `emptyNetworkIcon`.
 */
@Composable
fun EmptyNetworkState() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            modifier = Modifier.size(80.dp),
            shape = CircleShape,
            color = Color(0xFFF1F5F9),
            content = AffiliateDashboardSlots.emptyNetworkIcon,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Sua rede ainda está vazia",
            color = Color(0xFF1E293B),
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Indique motoristas com o seu código e ganhe sobre as corridas deles.",
            color = Color.Gray,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One level of the simulation: level name, driver count and monthly amount in the level's colour.
 */
@Composable
fun LevelSimulationCard(nivel: String, motoristas: String, valor: String, cor: Color) {
    Surface(
        modifier = Modifier.width(92.dp),
        shape = RoundedCornerShape(12.dp),
        color = cor.copy(alpha = 0.08f),
    ) {
        Column(
            modifier = Modifier.padding(vertical = 10.dp, horizontal = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(nivel, color = cor, fontSize = 9.sp, fontWeight = FontWeight.Black)
            Text(motoristas, color = Color(0xFF1E293B), fontSize = 14.sp, fontWeight = FontWeight.Black)
            Text(valor, color = cor, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}

/**
 * A share of the commission pot: icon, title with description, and the share on the right.
 */
@Composable
fun CommissionItem(titulo: String, percentual: String, descricao: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFFD32F2F))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(titulo, color = Color(0xFF1E293B), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(descricao, color = Color.Gray, fontSize = 11.sp, lineHeight = 14.sp)
        }
        Spacer(Modifier.width(8.dp))
        Text(percentual, color = Color(0xFF2E7D32), fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * One rule of the rules dialog: icon, title and explanation.
 */
@Composable
fun RuleItem(titulo: String, descricao: String, icon: ImageVector) {
    Row(modifier = Modifier.padding(vertical = 8.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFFD32F2F))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(titulo, color = Color(0xFF1E293B), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(descricao, color = Color.Gray, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}
