/*
 * Runs the screen of an active ride from a DetalhesCorridaViewModel that holds the ride info, the
 * embarques list, the driver position and the navigation phase string. Effects started on entry do
 * four things: poll the GPS every two seconds, start observing the ride by id, collect the view
 * model's events, and recompute whether the driver is within 200 m of the final destination. The
 * phase picks a single main button, and each button runs a suspend helper in the screen's
 * coroutine scope. Overlays stack in the outer Box: a rating dialog per finished passenger comes
 * before the closing confirmation, followed by the profile dialog and the chat.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.bravivo.simmotorista.telas.dashboard.componentes.MapaScreen
import com.bravivo.simmotorista.telas.dashboard.componentes.RideChatScreen
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Corrida ativa: cabeçalho com mapa, a ação da fase de navegação, passageiros, SOS, cancelamento,
 * avaliação dos passageiros no fim e o chat com o passageiro.
 */
@Composable
fun DetalhesCorridaScreen(navController: NavHostController, corridaId: String) {
    // Com o inicializador: na JVM o padrão da navegação não cria view models por reflexão
    val viewModel = viewModel<DetalhesCorridaViewModel> { DetalhesCorridaViewModel() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = FirebaseFirestore.getInstance()
    val auth = FirebaseAuth.getInstance()
    // remember keeps one location client across recompositions. The polling loop and every route
    // request share it.
    val fusedClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // One snackbar host is shared by route failures, SOS and the event collector.
    val snackbarHostState = remember { SnackbarHostState() }
    // Opened by the Passageiros button. It is also handed to the event collector, which can change
    // it.
    val mostrarListaPassageiros = remember { mutableStateOf(false) }
    // Set by finalizarChegadaFinal. Its dialog appears only while no passenger is waiting for a
    // rating.
    val mostrarConfirmacaoFinalizacao = remember { mutableStateOf(false) }
    // A non-null passenger opens RideChatScreen for them. The chat's close callback sets it back
    // to null.
    val showRideChat = remember { mutableStateOf<PassageiroReservaInfo?>(null) }
    // A non-null value opens the profile dialog. A missing document still yields an empty
    // PassageiroFirestore, so the dialog opens anyway.
    val perfilPassageiro = remember { mutableStateOf<PassageiroFirestore?>(null) }
    // Avaliação: os já avaliados não voltam, mesmo que uma leitura atrasada os traga de novo
    val avaliados = remember { mutableStateListOf<String>() }
    // The star rating starts at 5 and goes back to 5 after each submission.
    val nota = remember { mutableIntStateOf(5) }
    val comentario = remember { mutableStateOf("") }
    // While true, the send button is disabled, so one rating cannot be sent twice by repeated
    // taps.
    val enviandoAvaliacao = remember { mutableStateOf(false) }
    val embarques = viewModel.embarquesStateList
    val info = viewModel.corridaUiInfo
    // Read from the view model on each recomposition. fase selects the main button and whether the
    // map gets a destino.
    val fase = viewModel.faseNavegacaoAtual

    // Goes to dashboard tab 0 and pops the detalhesCorrida route itself (inclusive), so Back
    // cannot return to this ride. launchSingleTop avoids stacking a second dashboard.
    val voltarAoPainel: () -> Unit = {
        navController.navigate("dashboard?tab=0") {
            popUpTo("detalhesCorrida/{id}") { inclusive = true }
            launchSingleTop = true
        }
    }
    // Used both when observation reports a cancellation and for the driver's own Cancelar corrida.
    val onCorridaCancelada: () -> Unit = {
        Toast.makeText(context, "A corrida foi cancelada.", Toast.LENGTH_LONG).show()
        voltarAoPainel()
    }

    // Posição do motorista: cada leitura do GPS vai para o view model
    LaunchedEffect(Unit) {
        // Loops until the screen leaves composition, which cancels the LaunchedEffect. A null
        // lastLocation is skipped and retried 2000 ms later.
        while (true) {
            fusedClient.lastLocation.await()?.let { loc ->
                viewModel.updateMotoristaLocation(LatLng(loc.latitude, loc.longitude), loc.bearing, context, fusedClient)
            }
            delay(2000)
        }
    }
    LaunchedEffect(corridaId) {
        // Keyed on corridaId, so a different id restarts observation.
        viewModel.iniciarObservacaoCorrida(context, corridaId, onCorridaCancelada, voltarAoPainel)
    }
    LaunchedEffect(Unit) {
        viewModel.eventos.collect(DetalhesCorridaEventCollector(context, snackbarHostState, mostrarListaPassageiros))
    }
    // Keyed on the position and on info, so the check reruns when either changes.
    LaunchedEffect(viewModel.motoristaLocalizacaoAtual, info) {
        val pos = viewModel.motoristaLocalizacaoAtual
        val lat = info?.destino_lat
        val lng = info?.destino_lng
        // True only when a position and both destination coordinates exist. For example, 180 m
        // gives true and 250 m gives false.
        viewModel.proximoDoDestinoFinal = pos != null && lat != null && lng != null &&
            calcularDistanciaMetros(pos, LatLng(lat, lng)) <= 200f
    }

    // Busca do passageiro alvo: status, reserva em BUSCANDO (lotação) e rota até o embarque
    val iniciarBusca: () -> Unit = {
        scope.launch {
            // When the status update reports failure, nothing below runs and the phase stays as it
            // is.
            if (!atualizarStatusMotoristaACaminho(corridaId, db, viewModel, context, auth, viewModel.motoristaLocalizacaoAtual)) return@launch
            // The target is the embarque matching passageiroAlvoId. If none matches, the coroutine
            // ends after the status update and the phase is unchanged.
            val alvo = embarques.firstOrNull { it.passageiroId == viewModel.passageiroAlvoId } ?: return@launch
            // Only shared rides (isSharedRide true) mark the target's reservations as BUSCANDO.
            if (viewModel.corridaUiInfo?.isSharedRide == true) atualizarReservasBuscando(corridaId, alvo.passageiroId)
            // The phase is set before the route is requested, so the Cheguei button shows even
            // while the route loads or fails.
            viewModel.faseNavegacaoAtual = "NAVEGANDO_PARA_PASSAGEIRO"
            // The route goes to the target's final pickup coordinates. Errors reach the snackbar
            // through a new coroutine in the screen scope.
            viewModel.buscarRotaNoViewModel(fusedClient, context, alvo.getLatFinal(), alvo.getLngFinal(), {}) { erro ->
                scope.launch { mostrarFalhaDaRota(snackbarHostState, erro) }
            }
        }
    }
    val iniciarViagemFinal: () -> Unit = {
        scope.launch {
            // The status sync runs, and is awaited, before the phase changes and before the route
            // request.
            sincronizarStatusFinal(db, corridaId)
            viewModel.faseNavegacaoAtual = "NAVEGANDO_PARA_DESTINO_FINAL"
            val destino = viewModel.corridaUiInfo
            // The destination coordinates are passed on even when they are null.
            viewModel.buscarRotaNoViewModel(fusedClient, context, destino?.destino_lat, destino?.destino_lng, {}) { erro ->
                scope.launch { mostrarFalhaDaRotaFinal(snackbarHostState, erro) }
            }
        }
    }
    val onPerfilPassageiroClick: (String) -> Unit = { id ->
        scope.launch {
            perfilPassageiro.value = db.collection("passageiros").document(id).get().await()
                .toObject(PassageiroFirestore::class.java) ?: PassageiroFirestore()
        }
    }

    // The Box lets the dialogs and the chat draw over the Scaffold.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(info?.destino ?: "Corrida", style = MaterialTheme.typography.titleLarge)
                // A missing status is formatted from the empty string.
                Text("Status: ${(info?.status ?: "").formatStatus()}")
                Text("Valor: ${formatCurrency(info?.valor)}   Tempo estimado: ${formatDuration(viewModel.tempoEstimado)}")
                // The location permission is checked again on every recomposition.
                MapaScreen(
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    cameraPositionState = rememberCameraPositionState(),
                    hasLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
                    rotaParaPassageiro = viewModel.rotaVisualizacaoMapaScreen,
                    motoristaLocalizacao = viewModel.motoristaLocalizacaoAtual,
                    passageiros = embarques.mapNotNull { passageiro ->
                        val lat = passageiro.getLatFinal()
                        val lng = passageiro.getLngFinal()
                        // Passengers without both final coordinates are left off the map.
                        if (lat != null && lng != null) Triple(LatLng(lat, lng), passageiro.statusEmbarque, passageiro.nome) else null
                    },
                    destino = if (fase == "AGUARDANDO_INICIO_VIAGEM_FINAL" || fase == "NAVEGANDO_PARA_DESTINO_FINAL") {
                        // A destino is given only in the two final-leg phases, and only when both
                        // coordinates exist.
                        info?.destino_lat?.let { lat -> info.destino_lng?.let { LatLng(lat, it) } }
                    } else null,
                    faseNavegacao = fase
                )
                // The global error shows with an OK button that clears it through limparErro.
                viewModel.erroMensagemGlobal?.let { erro ->
                    Row {
                        Text(erro, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.limparErro() }) { Text("OK") }
                    }
                }
                if (viewModel.isLoadingGlobal) Text("Carregando...")
                // The next passenger's name is shown only in the two pickup phases.
                if (fase == "AGUARDANDO_INICIO_BUSCA_PASSAGEIRO" || fase == "NAVEGANDO_PARA_PASSAGEIRO") {
                    embarques.firstOrNull { it.passageiroId == viewModel.passageiroAlvoId }?.let { Text("Próximo passageiro: ${it.nome}") }
                }

                // Ação principal conforme a fase de navegação
                val pendentes = embarques.any { it.statusEmbarque == "AGUARDANDO" || it.statusEmbarque == "BUSCANDO" }
                // In VERIFICANDO_DESTINO_FINAL, any passenger still AGUARDANDO or BUSCANDO brings
                // back Iniciar busca instead of the final trip. Any phase value not listed shows
                // no main button.
                when (fase) {
                    "AGUARDANDO_INICIO_BUSCA_PASSAGEIRO" -> Button(onClick = iniciarBusca, modifier = Modifier.fillMaxWidth()) { Text("Iniciar busca") }
                    "NAVEGANDO_PARA_PASSAGEIRO" -> Button(onClick = {
                        scope.launch { processarCheguei(viewModel.passageiroAlvoId, embarques, viewModel, context, db, corridaId) }
                    }, modifier = Modifier.fillMaxWidth()) { Text("Cheguei") }
                    "AGUARDANDO_INICIO_VIAGEM_FINAL", "VERIFICANDO_DESTINO_FINAL" ->
                        if (fase == "VERIFICANDO_DESTINO_FINAL" && pendentes) Button(onClick = iniciarBusca, modifier = Modifier.fillMaxWidth()) { Text("Iniciar busca") }
                        else Button(onClick = iniciarViagemFinal, modifier = Modifier.fillMaxWidth()) { Text("Iniciar viagem final") }
                    "NAVEGANDO_PARA_DESTINO_FINAL" -> Button(onClick = {
                        scope.launch { finalizarChegadaFinal(viewModel, embarques, corridaId, mostrarConfirmacaoFinalizacao) }
                    }, modifier = Modifier.fillMaxWidth()) { Text("Cheguei ao destino") }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The count covers every embarque, whatever its status.
                    OutlinedButton(onClick = { mostrarListaPassageiros.value = true }) { Text("Passageiros (${embarques.size})") }
                    // When no Firebase user is signed in, SOS is sent with an empty uid.
                    Button(
                        onClick = { scope.launch { dispararSOS(snackbarHostState, auth.currentUser?.uid ?: "", corridaId, viewModel.motoristaLocalizacaoAtual) } },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
                    ) { Text("SOS") }
                    // Cancelling goes through the view model and reuses onCorridaCancelada.
                    TextButton(onClick = { viewModel.cancelarCorrida(corridaId, onCorridaCancelada) }) { Text("Cancelar corrida") }
                }

                if (mostrarListaPassageiros.value) {
                    // toList() iterates a snapshot, so changes to the state list during this pass
                    // do not disturb the loop.
                    embarques.toList().forEach { passageiro ->
                        PassageiroListItem(
                            passageiro = passageiro,
                            isAlvoAtual = passageiro.passageiroId == viewModel.passageiroAlvoId,
                            faseNavegacao = fase,
                            corridaUiInfo = info,
                            passageiroAlvoId = viewModel.passageiroAlvoId,
                            proximoDoDestinoFinal = viewModel.proximoDoDestinoFinal,
                            onBuscarClick = { viewModel.definirProximoAlvo(null); iniciarBusca() },
                            onEmbarcarClick = { scope.launch { marcarEmbarqueConcluido(embarques, viewModel, passageiro.passageiroId, corridaId) } },
                            onDesembarcarClick = {
                                scope.launch {
                                    // The drop-off is marked first. The status is set to concluded
                                    // only after that call returns.
                                    marcarDesembarquePassageiro(passageiro, corridaId)
                                    atualizarStatusViagemConcluida(passageiro, corridaId)
                                }
                            }
                        )
                        Row {
                            TextButton(onClick = PerfilPassageiroClick(onPerfilPassageiroClick, passageiro)) { Text("Perfil de ${passageiro.nome}") }
                            TextButton(onClick = AbrirChatPassageiro(passageiro, showRideChat)) { Text("Chat com ${passageiro.nome}") }
                        }
                    }
                    TextButton(onClick = LimparAlvoEFecharLista(viewModel, mostrarListaPassageiros)) { Text("Fechar lista") }
                }
            }
        }

        // Avaliação de cada passageiro que terminou a viagem, antes do encerramento
        val aAvaliar = embarques.firstOrNull { it.statusEmbarque == "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO" && it.passageiroId !in avaliados }
        // Only the first finished passenger not yet in avaliados is shown. Once their id is added,
        // the next one appears, and the closing dialog waits until none remain.
        if (aAvaliar != null) {
            AlertDialog(
                onDismissRequest = AcaoVaziaConfirmar,
                title = { Text("Avalie ${aAvaliar.nome}") },
                text = {
                    Column {
                        Row {
                            (1..5).forEach { n ->
                                IconButton(onClick = { nota.intValue = n }) {
                                    // Stars up to the chosen note are filled. For example, note 3
                                    // fills stars 1 to 3.
                                    Icon(if (n <= nota.intValue) Icons.Filled.Star else Icons.Filled.StarBorder, contentDescription = "Nota $n")
                                }
                            }
                        }
                        OutlinedTextField(comentario.value, { comentario.value = it }, label = { Text("Comentário") })
                    }
                },
                confirmButton = {
                    Button(onClick = {
                        enviandoAvaliacao.value = true
                        scope.launch {
                            // The passenger is recorded as rated, and the form is reset, only
                            // after the send call returns.
                            enviarAvaliacaoMotorista(viewModel.corridaUiInfo, aAvaliar.passageiroId, corridaId, nota.intValue, comentario.value)
                            avaliados.add(aAvaliar.passageiroId)
                            nota.intValue = 5
                            comentario.value = ""
                            enviandoAvaliacao.value = false
                        }
                    }, enabled = !enviandoAvaliacao.value) { Text("Enviar avaliação") }
                }
            )
        } else if (mostrarConfirmacaoFinalizacao.value) {
            // Because this is the else branch, the confirmation appears only when no rating is
            // pending.
            AlertDialog(
                onDismissRequest = AcaoVaziaCancelar,
                title = { Text("Encerrar corrida") },
                text = { Text("Todos os passageiros chegaram. Confirma o encerramento da corrida?") },
                confirmButton = {
                    Button(onClick = {
                        mostrarConfirmacaoFinalizacao.value = false
                        finalizarCorridaManual(viewModel, corridaId, voltarAoPainel)
                    }) { Text("Confirmar") }
                }
            )
        }

        // The photo URL is shown as text, or "sem foto" when it is null.
        perfilPassageiro.value?.let { perfil ->
            AlertDialog(
                onDismissRequest = { perfilPassageiro.value = null },
                title = { Text(perfil.nomeCompleto) },
                text = { Text("Foto: ${perfil.fotoUrl ?: "sem foto"}") },
                confirmButton = { TextButton(onClick = { perfilPassageiro.value = null }) { Text("Fechar") } }
            )
        }

        // Drawn last inside the Box, so the chat covers the other content.
        showRideChat.value?.let { passageiro ->
            RideChatScreen(corridaId, passageiro.nome) { showRideChat.value = null }
        }
    }
}
