/*
 * Shows a city manager's dashboard for the signed-in Firebase user. It loads that user's row from
 * the Supabase "motoristas" table and uses its cidade_id to fetch the city and every driver in
 * that city. It then renders either a blocked-access notice or a city header with three tabs. All
 * loaded state lives in FranchiseDashboardScreen and is passed down as parameters to CityHeader
 * and DriversList, while FranchiseStats and DocumentationSection render fixed text. Each DocCard
 * keeps its own expand/collapse flag.
 */
package com.bravivo.simmotorista.telas.admin

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.bravivo.simmotorista.network.CidadeSupabase
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.afiliados.LegalContent
import com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase
import io.github.jan.supabase.postgrest.from

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FranchiseDashboardScreen(onBack: () -> Unit) {
    val auth = FirebaseAuth.getInstance()
    // With no signed-in user the composable emits nothing at all, not even the top bar or its back
    // button.
    val user = auth.currentUser ?: return
    val userId = user.uid
    
    var myCity by remember { mutableStateOf<CidadeSupabase?>(null) }
    var cityDrivers by remember { mutableStateOf<List<MotoristaSupabase>>(emptyList()) }
    // Starts true so the "Pessoal" tab shows a spinner, not an empty list, until the first fetch
    // finishes.
    var isLoading by remember { mutableStateOf(true) }
    var selectedTab by remember { mutableIntStateOf(0) }
    var isBlocked by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on userId, so the three queries run once per user id and restart if the id changes;
    // leaving the composition cancels them.
    LaunchedEffect(userId) {
        isLoading = true
        // Any failure is only logged, and finally always clears isLoading. State assigned before
        // the failing query is kept, so for example myCity can be set while cityDrivers stays
        // empty.
        try {
            // firstOrNull gives null when no row has this id, which the following lines treat as
            // "not blocked, no city".
            val adminInfo = SupabaseClient.client.from("motoristas")
                .select() { filter { eq("id", userId) } }
                .decodeList<MotoristaSupabase>().firstOrNull()

            // Only the exact string "BLOQUEADO" blocks; a null row or null status leaves the
            // dashboard open.
            isBlocked = adminInfo?.status_gerente == "BLOQUEADO"
            // A missing row or null cidade_id becomes an empty string, which skips both city
            // queries. myCity then stays null, so the header keeps showing "Carregando...", and
            // the driver list ends up empty once loading clears.
            val cidadeId = adminInfo?.cidade_id ?: ""
            if (cidadeId.isNotEmpty()) {
                myCity = SupabaseClient.client.from("cidades").select() { filter { eq("id", cidadeId) } }
                    .decodeList<CidadeSupabase>().firstOrNull()

                // Filters on cidade_id alone, so the manager's own row is included whenever it
                // shares that city.
                cityDrivers = SupabaseClient.client.from("motoristas").select() { filter { eq("cidade_id", cidadeId) } }.decodeList<MotoristaSupabase>()
            }
        } catch (e: Exception) { Log.e("Franchise", "Erro: ${e.message}") } finally { isLoading = false }
    }

    Scaffold(
        topBar = { CenterAlignedTopAppBar(title = { Text("Dashboard do Gerente") }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } }) }
    ) { innerPadding ->
        if (isBlocked) {
            // The blocked notice replaces the whole body, but the Scaffold's top bar and back
            // button stay usable.
            Box(Modifier.padding(innerPadding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Lock, null, modifier = Modifier.size(64.dp), tint = Color.Red)
                    Spacer(Modifier.height(16.dp))
                    Text("ACESSO BLOQUEADO", fontWeight = FontWeight.Black, fontSize = 20.sp)
                    Text("Sua conta de gerente está suspensa.", color = Color.Gray)
                }
            }
        } else {
            Column(modifier = Modifier.padding(innerPadding).fillMaxSize().background(Color(0xFFF8FAFC))) {
                CityHeader(myCity)
                // Tab indexes 0 to 2 must match the branches of the when below; adding a tab means
                // adding a branch there too.
                TabRow(selectedTabIndex = selectedTab, containerColor = Color.Transparent) {
                    Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("Resumo") })
                    Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text("Pessoal") })
                    Tab(selected = selectedTab == 2, onClick = { selectedTab = 2 }, text = { Text("Normas") })
                }
                // There is no else branch, so a selectedTab outside 0 to 2 leaves the area under
                // the tabs blank.
                when (selectedTab) {
                    // Receives no data; every figure it shows is a literal.
                    0 -> FranchiseStats()
                    1 -> DriversList(cityDrivers, isLoading)
                    2 -> DocumentationSection()
                }
            }
        }
    }
}

@Composable
fun CityHeader(city: CidadeSupabase?) {
    // Uses the theme's primary colour as background, with white text on top.
    Card(modifier = Modifier.padding(16.dp).fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary)) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text("Gestão Territorial", color = Color.White.copy(0.7f), fontSize = 12.sp)
            // A null city shows a loading placeholder for the name and an empty string for the
            // state.
            Text(city?.nome ?: "Carregando...", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Text(city?.estado ?: "", color = Color.White.copy(0.9f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun FranchiseStats() {
    Column(modifier = Modifier.padding(16.dp)) {
        // The 15% appears only in this label; nothing in this composable computes a share.
        Text("GANHOS DA FRANQUIA (15%)", color = Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(16.dp))
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("Entregas Realizadas: 0", fontWeight = FontWeight.Bold, color = Color.DarkGray)
                Text("Faturamento Total: R$ 0,00", color = Color.Gray)
                Spacer(Modifier.height(12.dp))
                Text("Seu Lucro Acumulado:", color = Color.Gray, fontSize = 13.sp)
                Text("R$ 0,00", fontWeight = FontWeight.Black, color = Color(0xFF4CAF50), fontSize = 32.sp)
            }
        }
    }
}

@Composable
fun DriversList(drivers: List<MotoristaSupabase>, isLoading: Boolean) {
    // After loading, an empty list renders an empty LazyColumn with no message.
    if (isLoading) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
    else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows have no explicit key, so they are identified by position in the list.
            items(drivers) { driver ->
                ListItem(
                    headlineContent = { Text(driver.nome ?: "Sem nome") },
                    supportingContent = { Text("${driver.veiculo ?: "Veículo não inf."} • ${driver.status_motorista}") },
                    leadingContent = { CircleAvatar(driver.nome ?: "?") }
                )
            }
        }
    }
}

@Composable
fun DocumentationSection() {
    // All cards sit inside one item block, so the lazy list treats the whole section as a single
    // entry rather than laying out each card lazily.
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Text("Manuais Oficiais do Franqueado", fontWeight = FontWeight.Black, fontSize = 18.sp)
            Text("Baixe e estude os documentos abaixo para garantir a operação correta da franquia.", color = Color.Gray, fontSize = 13.sp)

            Spacer(Modifier.height(24.dp))

            DocCard("Janela da Turma (Regra Suprema)", "🚛 TRAVA DE FROTAS: Duas caminhonetes velhas ocupam o espaço de uma nova.\n\nPossíveis Frotas:\n• Modo Convencional: 10 a 12 carros.\n• Modo Coringa (Bônus): 14 a 20 carros.\n• Modo Especialista CCT: 8 a 15 veículos ASG.\n\nNÃO permita expansão sem infraestrutura.", Icons.Default.MenuBook)
            DocCard("Matriz de Cidades Modalidade Turma", "Classificação de Frotas (Convencional vs Coringa)\n\nPEQUENAS (5-35k): Conv: 4-6 | Coringa: 8 veíc\nMÉDIAS (35-120k): Conv: 8-10 | Coringa: 12 veíc\nGRANDES (>120k): Conv: 10-12 | Coringa: 14-20 veíc\n\n🏆 ELITE: SP, BH, Salvador, Recife, Fortaleza, Manaus, Belém.", Icons.Default.Checklist)
            // The backslash escapes the dollar sign so Kotlin prints it literally instead of
            // starting a string template.
            DocCard("Manual Turma 5.0 - Virada de Chave", "COMBO 1 (\$990): Corte Geográfico (Define frotas e áreas).\nCOMBO 2 (\$1.3k): Trava de Frotas (Governança e Escala).\nCOMBO 3 (\$2.2k): CCT + Operação RDO (Nicho Governamental).", Icons.Default.Speed)
            DocCard("Protocolo Turma Governança", "Passo 1: Criar grupos NOURISH MI + Read + Truck.\nPasso 2: Ativar Geofences e Virtual Stops no mapa master.\nA flexibilidade da montadora é a nossa trava de won't.", Icons.Default.Gavel)
            DocCard("Manual PDV CCT", "O sistema foi que nem entregas comuns mas com seleção de tipo de carga que dá um bônus.\nPara no Leste da Van ou no Mastro da Boreal, o motorista não fica parado esperando.\nO comando da Mães de Leite deve ser 'Mandar Ir' a partir do Range.\n\nEntregas Totais: 108.527\nTaxa Média de Sucesso: 94.89%", Icons.Default.Store)
            // Unlike the cards above, this card's body comes from the shared
            // LegalContent.MANAGER_MANUAL constant instead of an inline literal.
            DocCard("Manual do Gerente de Cidade", LegalContent.MANAGER_MANUAL, Icons.Default.MenuBook)

            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
fun DocCard(title: String, content: String, icon: ImageVector) {
    // Plain remember ties the flag to this card's place in the composition, so each card toggles
    // on its own. It is not saved across activity recreation, so cards collapse again after, for
    // example, a rotation.
    var expanded by remember { mutableStateOf(false) }
    // The whole card is the click target, and each tap flips the flag.
    Card(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Text(title, fontWeight = FontWeight.Bold)
                // The weighted spacer takes all leftover width in the Row, pushing the chevron to
                // the far end whatever the title length.
                Spacer(Modifier.weight(1f))
                Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
            }
            // The body text is composed only while expanded, so a collapsed card costs just its
            // header row.
            if (expanded) {
                Spacer(Modifier.height(16.dp))
                Text(content, color = Color.DarkGray, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
    }
}
