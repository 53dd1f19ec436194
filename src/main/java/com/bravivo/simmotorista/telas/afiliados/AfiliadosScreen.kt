package com.bravivo.simmotorista.telas.afiliados

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.admin.CircleAvatar
import com.bravivo.simmotorista.telas.corridaativa.formatCurrency
import com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase
import com.bravivo.simmotorista.telas.login.RegistrationSupabase
import com.google.firebase.auth.FirebaseAuth
import io.github.jan.supabase.postgrest.from
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Central do afiliado: cartão do motorista com os ganhos da semana, indicação, simulação e a rede em 3 níveis.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AfiliadosScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // With no signed-in user this is an empty string, and every query below still runs with it.
    val userId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    var meuPerfil by remember { mutableStateOf<RegistrationSupabase?>(null) }
    var rede by remember { mutableStateOf<List<Pair<Int, MotoristaSupabase>>>(emptyList()) }
    var ganhosSemana by remember { mutableDoubleStateOf(0.0) }
    var isLoading by remember { mutableStateOf(true) }
    var showRules by remember { mutableStateOf(false) }

    // Keyed on userId, so a different user cancels this load and starts a new one.
    LaunchedEffect(userId) {
        try {
            val client = SupabaseClient.client
            // The profile is set before the network queries, so the name and code still show if a
            // later step throws.
            meuPerfil = client.from("motoristas").select { filter { eq("id", userId) } }
                .decodeList<RegistrationSupabase>().firstOrNull()

            // Rede: indicados diretos e os indicados deles, até o 3º nível
            val membros = mutableListOf<Pair<Int, MotoristaSupabase>>()
            // Level-by-level walk: each pass fetches the members whose upline_id is one of the
            // previous level's ids. For example, if you referred B and C, and B referred D, then B
            // and C are level 1 and D is level 2.
            var uplines = listOf(userId)
            for (nivel in 1..3) {
                // Stops early when a level comes back empty, so isIn is never sent an empty list
                // and there are at most 3 queries.
                if (uplines.isEmpty()) break
                val doNivel = client.from("motoristas").select { filter { isIn("upline_id", uplines) } }
                    .decodeList<MotoristaSupabase>()
                membros += doNivel.map { nivel to it }
                uplines = doNivel.map { it.id }
            }
            // Set only after all levels load, so a failure partway leaves the previous list (empty
            // on first load).
            rede = membros

            // Comissões de afiliado desde a segunda-feira 00:00
            val cal = Calendar.getInstance()
            // firstDayOfWeek must be set before DAY_OF_WEEK so Monday resolves within the current
            // Monday–Sunday week. With a Sunday-first week, a Sunday would jump forward to the
            // next day. For example, Wednesday 15:30 becomes this week's Monday at 00:00:00.
            cal.firstDayOfWeek = Calendar.MONDAY
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            // Locale.US keeps ASCII digits. The string uses the device time zone and is compared
            // as text against created_at.
            val inicioSemana = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(cal.time)
            ganhosSemana = client.from("historico_ganhos_afiliados").select {
                filter {
                    eq("motorista_id", userId)
                    eq("tipo", "COMISSAO_AFILIADO")
                    gte("created_at", inicioSemana)
                }
            }.decodeList<JsonObject>().sumOf { it["valor"]?.jsonPrimitive?.doubleOrNull ?: 0.0 }
        } catch (e: Exception) {
            Log.e("Afiliados", "Erro ao carregar rede: ${e.message}")
        } finally {
            // Runs on success or failure, so the loading item always gives way to the list or the
            // empty message.
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = AffiliateDashboardSlots.topBarTitle,
                navigationIcon = { IconButton(onClick = onBack, content = AffiliateDashboardSlots.backIcon) },
                actions = { IconButton(onClick = { showRules = true }, content = AffiliateDashboardSlots.rulesIcon) }
            )
        }
    ) { innerPadding ->
        LazyColumn(modifier = Modifier.padding(innerPadding).fillMaxSize().padding(horizontal = 16.dp)) {
            item {
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
                    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(meuPerfil?.nome ?: "Motorista", fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                            Surface(shape = RoundedCornerShape(50), color = Color(0xFFD32F2F), content = AffiliateDashboardSlots.youBadgeLabel)
                            Surface(shape = RoundedCornerShape(50), color = Color(0xFFE8F5E9), content = AffiliateDashboardSlots.vipBadgeLabel)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Surface(modifier = Modifier.size(52.dp), shape = CircleShape, color = Color(0xFFE8F5E9), content = AffiliateDashboardSlots.walletIcon)
                            Column {
                                Text("Ganhos da semana")
                                Text(formatCurrency(ganhosSemana), fontWeight = FontWeight.Black)
                            }
                        }
                        // Shows "-" until the profile loads, or if it never does.
                        Text("Seu código: ${meuPerfil?.referral_code ?: "-"}")
                        Button(onClick = {
                            val envio = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                // If there is no profile yet, the shared text ends with an empty
                                // code.
                                putExtra(Intent.EXTRA_TEXT, "Dirija comigo! Use meu código de indicação: ${meuPerfil?.referral_code ?: ""}")
                            }
                            context.startActivity(Intent.createChooser(envio, "Indicar"))
                        }, content = AffiliateDashboardSlots.referButtonContent)
                    }
                }
            }
            item(content = AffiliateDashboardSlots.earningsStructureItem)
            item(content = AffiliateDashboardSlots.sectionSpacerItem)
            // The count covers all three levels and reads 0 while loading.
            item { Text("Minha rede (${rede.size})", fontWeight = FontWeight.Black) }
            when {
                // Loading is checked before emptiness, so the empty-network message never shows
                // before the query ends.
                isLoading -> item(content = AffiliateDashboardSlots.loadingItem)
                rede.isEmpty() -> item(content = AffiliateDashboardSlots.emptyNetworkItem)
                else -> items(rede) { (nivel, membro) ->
                    ListItem(
                        headlineContent = { Text(membro.nome ?: "Sem nome") },
                        supportingContent = { Text("$nivel\u00ba nível • ${membro.status_motorista ?: ""}") },
                        leadingContent = { CircleAvatar(membro.nome ?: "?") }
                    )
                }
            }
        }
    }

    // Both dismissing and confirming clear the same flag.
    if (showRules) {
        AlertDialog(
            onDismissRequest = { showRules = false },
            confirmButton = { Button(onClick = { showRules = false }, content = AffiliateDashboardSlots.rulesConfirmLabel) },
            title = AffiliateDashboardSlots.rulesDialogTitle,
            text = AffiliateDashboardSlots.rulesDialogText
        )
    }
}
