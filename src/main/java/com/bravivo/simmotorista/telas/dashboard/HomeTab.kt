package com.bravivo.simmotorista.telas.dashboard

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.navigation.NavHostController
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.corridaativa.formatCurrency
import com.bravivo.simmotorista.telas.dashboard.componentes.AceitarCorridaAction
import com.bravivo.simmotorista.telas.dashboard.componentes.CorridaInfoModal
import com.bravivo.simmotorista.telas.dashboard.componentes.Local
import com.bravivo.simmotorista.telas.dashboard.componentes.MapaScreen
import com.bravivo.simmotorista.telas.dashboard.componentes.MinhaCorridaSupabase
import com.bravivo.simmotorista.telas.dashboard.componentes.NovaCorridaSlots
import com.bravivo.simmotorista.telas.dashboard.componentes.RealtimeCorridasSubscription
import com.bravivo.simmotorista.telas.dashboard.componentes.VerCorridasModal
import com.bravivo.simmotorista.telas.dashboard.componentes.refreshCorridas
import com.bravivo.simmotorista.utils.PreferenceManager
import com.bravivo.simmotorista.utils.RideManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.maps.android.compose.rememberCameraPositionState
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Aba inicial do dashboard: perfil e status online, raio de trabalho, mapa, notícias, solicitações
 * próximas, corrida ativa, nova corrida, painel da lotação e minhas corridas.
 */
@Composable
internal fun HomeTab(navController: NavHostController, onAbrirLeilao: () -> Unit) {
    // Without a signed-in user the tab renders nothing.
    val user = FirebaseAuth.getInstance().currentUser ?: return
    val uid = user.uid
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { FirebaseFirestore.getInstance() }
    val preferenceManager = remember { PreferenceManager(context) }
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // Sufixo dos canais desta tela, para não colidir com os de uma tela que ainda está saindo
    val sufixo = remember { UUID.randomUUID().toString().take(8) }

    val motoristaSupabase = remember { mutableStateOf<MotoristaSupabase?>(null) }
    val carregandoPerfil = remember { mutableStateOf(true) }
    val motoristaLocalizacaoAtual = remember { mutableStateOf<LatLng?>(null) }
    // The slider shows 10 km until the profile supplies raio_trabalho.
    val raioLocal = remember { mutableIntStateOf(10) }
    val noticias = remember { mutableStateListOf<NoticiaSupabase>() }
    val novaSolicitacaoPopUp = remember { mutableStateOf<Map<String, Any>?>(null) }
    val lotacaoAtivaData = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val lastVagasUpdateTime = remember { mutableLongStateOf(0L) }
    val showLotacaoPanel = remember { mutableStateOf(true) }
    val showSheet = remember { mutableStateOf(false) }
    val selecionandoNoMapa = remember { mutableStateOf(false) }
    val form = remember { NovaCorridaForm() }
    val showCorridas = remember { mutableStateOf(false) }
    val corridas = remember { mutableStateOf<List<MinhaCorridaSupabase>>(emptyList()) }
    val carregandoCorridas = remember { mutableStateOf(false) }
    val cameraPositionState = rememberCameraPositionState()

    // Online status comes from the profile row, which the toggle and ride creation edit locally
    // before the server call.
    val online = motoristaSupabase.value?.online ?: false
    val temPosicao = motoristaLocalizacaoAtual.value != null
    val lotacaoId = lotacaoAtivaData.value?.get("id")?.toString()
    // Uma atualização da mesma lotação mantém as chaves que não traz (vagas_totais, rota)
    val onLotacaoDataChange: (Map<String, Any?>?) -> Unit = { novo ->
        lotacaoAtivaData.value = novo?.let { (lotacaoAtivaData.value?.takeIf { it["id"] == novo["id"] } ?: emptyMap()) + it }
    }
    // Creating a ride sets the driver online locally right away and clears the picked destination
    // for the next form. The trailing Unit makes this lambda () -> Unit instead of returning the
    // Job.
    val aoCriarCorrida = {
        showSheet.value = false
        form.lotacaoDestinoCoords.value = null
        motoristaSupabase.value = motoristaSupabase.value?.copy(online = true)
        scope.launch { goOnline(user) }
        Unit
    }

    // These run in sequence once per uid: profile first, then news and lotação data, then any
    // active ride.
    LaunchedEffect(uid) {
        fetchProfile(db, uid, preferenceManager, motoristaSupabase, carregandoPerfil)
        refreshData(user, scope, noticias, onLotacaoDataChange, motoristaSupabase)
        checkActiveRide(navController, uid, lastVagasUpdateTime, lotacaoAtivaData)
    }
    // The slider follows the server radius whenever it changes. A null radius leaves the local
    // value unchanged.
    LaunchedEffect(motoristaSupabase.value?.raio_trabalho) {
        motoristaSupabase.value?.raio_trabalho?.let { raioLocal.intValue = it }
    }
    LaunchedEffect(uid) {
        comCanal("dashboard_perfil_${uid}_$sufixo") { canal ->
            val flowProfile = canal.postgresChangeFlow<PostgresAction>("public") { table = "motoristas"; filter("id", FilterOperator.EQ, uid) }
            val flowHistory = canal.postgresChangeFlow<PostgresAction>("public") { table = "historico_corridas"; filter("motorista_id", FilterOperator.EQ, uid) }
            // History is collected in its own coroutine so it runs alongside the profile
            // subscription on the same channel.
            launch { HistoryCollection(flowHistory, db, uid, preferenceManager, motoristaSupabase, carregandoPerfil)() }
            ProfileChannelSubscription(canal, flowProfile, db, uid, preferenceManager, motoristaSupabase, carregandoPerfil)()
        }
    }
    LaunchedEffect(uid) {
        comCanal("dashboard_noticias_$sufixo") { canal ->
            val flowNews = canal.postgresChangeFlow<PostgresAction>("public") { table = "noticias" }
            subscribeNewsFeed(canal, flowNews, user, scope, noticias, onLotacaoDataChange, motoristaSupabase)
        }
    }
    // Both this channel and the lotação channel watch corridas for this driver. Their distinct
    // names keep them separate.
    LaunchedEffect(uid) {
        comCanal("dashboard_corrida_${uid}_$sufixo") { canal ->
            val flowSol = canal.postgresChangeFlow<PostgresAction>("public") { table = "solicitacoes_corridas"; filter("motorista_id", FilterOperator.EQ, uid) }
            val flowRide = canal.postgresChangeFlow<PostgresAction>("public") { table = "corridas"; filter("motorista_id", FilterOperator.EQ, uid) }
            subscribeRideChannels(canal, flowSol, navController, uid, lastVagasUpdateTime, lotacaoAtivaData, flowRide)
        }
    }
    LaunchedEffect(uid) {
        comCanal("dashboard_lotacao_${uid}_$sufixo") { canal ->
            val flowRide = canal.postgresChangeFlow<PostgresAction>("public") { table = "corridas"; filter("motorista_id", FilterOperator.EQ, uid) }
            subscribeRideFeed(canal, flowRide, uid, lotacaoAtivaData, context, onLotacaoDataChange)
        }
    }
    // Solicitações próximas: de novo quando muda o status, a posição conhecida ou o raio
    LaunchedEffect(online, temPosicao, motoristaSupabase.value?.raio_trabalho) {
        // temPosicao only flips when a position first appears or is lost, so normal movement does
        // not refetch. New requests arrive through the realtime channel instead.
        fetchSolicitacoes(online, novaSolicitacaoPopUp, motoristaSupabase, motoristaLocalizacaoAtual, db, uid, context)
    }
    LaunchedEffect(online) {
        // The channel exists only while online. Going offline cancels the effect, and comCanal
        // then removes the channel.
        if (online) comCanal("dashboard_solicitacoes_${uid}_$sufixo") { canal ->
            val flow = canal.postgresChangeFlow<PostgresAction>("public") { table = "solicitacoes_corridas" }
            subscribeRealtime(canal, flow, online, novaSolicitacaoPopUp, motoristaSupabase, motoristaLocalizacaoAtual, db, uid, context)
        }
    }
    // GPS a cada poucos segundos; online, a posição vai para o canal regional
    LaunchedEffect(online) {
        // Restarted when online changes, so a driver going online broadcasts at once instead of up
        // to 5 s later. The loop ends only when the effect is cancelled. A null reading keeps the
        // last known position.
        while (true) {
            lerPosicao(context, fusedLocationClient)?.let { motoristaLocalizacaoAtual.value = it }
            if (online) broadcastPosicaoRegional(uid, online, motoristaLocalizacaoAtual, motoristaSupabase, lotacaoAtivaData)
            delay(5000)
        }
    }
    LaunchedEffect(temPosicao) {
        // The camera centres only when the first position arrives, not on every update.
        motoristaLocalizacaoAtual.value?.let { cameraPositionState.position = CameraPosition(it, 15f, 0f, 0f) }
    }
    // Com lotação ativa, a posição do motorista é gravada na corrida
    LaunchedEffect(lotacaoId) {
        // A new or cleared lotação reopens the panel. lotacaoId is fixed for this run, so
        // switching rides restarts the 10 s loop and clearing it stops the loop.
        showLotacaoPanel.value = true
        while (lotacaoId != null) {
            PersistLocalizacaoFallback(motoristaLocalizacaoAtual, lotacaoId)()
            delay(10_000)
        }
    }
    if (showCorridas.value) {
        // Because it sits inside the if, this effect starts each time the list opens and is
        // cancelled when it closes.
        LaunchedEffect(Unit) {
            refreshCorridas(user, scope, corridas, carregandoCorridas)
            RealtimeCorridasSubscription(uid, user, scope, corridas, carregandoCorridas).subscribe()
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(motoristaSupabase.value?.nome ?: if (carregandoPerfil.value) "Carregando..." else "Motorista", style = MaterialTheme.typography.titleMedium)
                Text("Saldo: ${formatCurrency(motoristaSupabase.value?.saldo)}")
            }
            // The toggle is disabled until a profile exists, because the local copy needs a row to
            // change. The new value and the previous one are both passed on.
            Row(
                Modifier.toggleable(value = online, enabled = motoristaSupabase.value != null) { novo ->
                    motoristaSupabase.value = motoristaSupabase.value?.copy(online = novo)
                    scope.launch { setOnlineStatus(novo, online, user, motoristaSupabase) }
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(if (online) "Online" else "Offline", Modifier.padding(end = 8.dp))
                Switch(checked = online, onCheckedChange = null)
            }
        }
        Text("Raio de trabalho: ${raioLocal.intValue} km")
        // The range is 1 to 50 km. The value is saved only when the drag ends, not on every step.
        Slider(
            value = raioLocal.intValue.toFloat(),
            onValueChange = { raioLocal.intValue = it.roundToInt() },
            valueRange = 1f..50f,
            onValueChangeFinished = { scope.launch { updateRaioTrabalho(raioLocal, user) } }
        )
        if (selecionandoNoMapa.value) Text("Toque no mapa para escolher o destino", color = MaterialTheme.colorScheme.primary)
        MapaScreen(
            modifier = Modifier.fillMaxWidth().height(180.dp),
            cameraPositionState = cameraPositionState,
            hasLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
            motoristaLocalizacao = motoristaLocalizacaoAtual.value,
            destino = (lotacaoAtivaData.value?.get("destino_lat") as? Double)?.let { lat ->
                (lotacaoAtivaData.value?.get("destino_lng") as? Double)?.let { LatLng(lat, it) }
            },
            onMapClick = { ponto ->
                if (selecionandoNoMapa.value) {
                    // A map tap counts only while choosing a destination. The label is the raw
                    // coordinates, and the sheet reopens with them.
                    form.lotacaoDestinoCoords.value = ponto
                    form.selectedDestination.value = Local("${ponto.latitude}, ${ponto.longitude}", ponto.latitude, ponto.longitude)
                    selecionandoNoMapa.value = false
                    showSheet.value = true
                }
            }
        )
        novaSolicitacaoPopUp.value?.let { solicitacao ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Nova solicitação: ${solicitacao["passageiro_nome"]}", fontWeight = FontWeight.Bold)
                    Text("${solicitacao["origem"]} → ${solicitacao["destino"]}")
                    Text("${formatCurrency(solicitacao["valor"] as? Double)} · ${solicitacao["vagas"]} vaga(s)")
                    Row {
                        Button(onClick = onAbrirLeilao) { Text("Ver no leilão") }
                        // The id goes into the ignore set, so later fetches filter this request
                        // out.
                        TextButton(onClick = {
                            RideManager.ignoreRide(solicitacao["id"].toString())
                            novaSolicitacaoPopUp.value = null
                        }) { Text("Dispensar") }
                    }
                }
            }
        }
        if (lotacaoAtivaData.value != null && showLotacaoPanel.value) {
            LotacaoPanel(uid, lotacaoAtivaData, lastVagasUpdateTime, showLotacaoPanel)
        }
        ExtendedFloatingActionButton(
            text = NovaCorridaSlots.novaCorridaText,
            icon = NovaCorridaSlots.novaCorridaIcon,
            onClick = { showSheet.value = true }
        )
        OutlinedButton(onClick = { showCorridas.value = true }) { Text("Minhas corridas") }
        Text("Notícias", style = MaterialTheme.typography.titleMedium)
        noticias.forEach { noticia ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(noticia.titulo, fontWeight = FontWeight.Bold)
                    Text(noticia.descricao)
                }
            }
        }
    }

    if (showSheet.value) {
        NovaCorridaSheet(
            form, user, motoristaSupabase, motoristaLocalizacaoAtual, preferenceManager,
            onDismiss = { showSheet.value = false },
            onSelecionarNoMapa = {
                showSheet.value = false
                selecionandoNoMapa.value = true
            },
            onCorridaCriada = aoCriarCorrida,
            onLotacaoDataChange = { onLotacaoDataChange(it); aoCriarCorrida() }
        )
    }
    VerCorridasModal(
        showModal = showCorridas.value,
        onDismissRequest = { showCorridas.value = false },
        corridas = corridas.value.map {
            // Missing origin, destination or value show as "N/A" and 0.0.
            CorridaInfoModal(it.id, mapOf("origem" to (it.origem ?: "N/A"), "destino" to (it.destino ?: "N/A"), "valor" to (it.valor ?: 0.0), "vagas" to it.vagasRestantes))
        },
        onCorridaClick = { id ->
            corridas.value.firstOrNull { it.id == id }?.let { corrida ->
                AceitarCorridaAction(scope, db, corrida) { corridaId ->
                    showCorridas.value = false
                    navController.navigate("detalhesCorrida/$corridaId")
                }()
            }
        }
    )
}

/**
 * Cria o canal [nome], roda [bloco] com ele e remove o canal quando o bloco termina ou a tela sai.
 */
internal suspend fun comCanal(nome: String, bloco: suspend CoroutineScope.(RealtimeChannel) -> Unit) {
    // Removes the channel whether the block ends normally, fails or is cancelled.
    val realtime = SupabaseClient.client.realtime
    val canal = realtime.channel(nome)
    try {
        // coroutineScope waits for everything the block launches, so the channel lives as long as
        // any of its collectors.
        coroutineScope { bloco(canal) }
    } catch (e: Exception) {
        // Cancellation is rethrown so the calling effect stops normally. Any other error is logged
        // and ends the block.
        if (e is CancellationException) throw e
        Log.e("Dashboard", "Erro no canal $nome: ${e.message}")
    } finally {
        // NonCancellable lets the removal suspend even while the effect is being cancelled.
        withContext(NonCancellable) { realtime.removeChannel(canal) }
    }
}

/** Posição do cliente de localização; null sem permissão de GPS ou sem posição. */
@SuppressLint("MissingPermission")
private suspend fun lerPosicao(context: Context, fusedLocationClient: FusedLocationProviderClient): LatLng? {
    // Without fine location permission this returns null, and the caller keeps its last position.
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return null
    }
    // lastLocation is null when no fix is cached. In that case a high-accuracy reading is
    // requested, which can also be null.
    val loc = fusedLocationClient.lastLocation.await()
        ?: fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
    return loc?.let { LatLng(it.latitude, it.longitude) }
}
