/*
 * This view model drives the driver's active-ride screen: it loads one ride from either the
 * single-request table or the shared-ride table, exposes it as Compose state, and keeps it current
 * through one realtime channel per ride. iniciarObservacaoCorrida must run first: it stores the
 * finish callback, calls refreshData, then launches observers over three filtered change flows and
 * holds the channels until its job is cancelled. refreshData feeds processarLogicaNavegacao, which
 * moves faseNavegacaoAtual and may pick a passenger target through definirProximoAlvo. Driver
 * positions are broadcast on every update but written to the database only past distance or time
 * thresholds.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.componentes.SolicitacaoSupabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DetalhesCorridaViewModel : ViewModel() {

    // --- Eventos Únicos ---
    internal val _eventos = MutableSharedFlow<CorridaEvent>()
    /**
     * The shared flow uses default settings, so it has no replay: an event emitted while nothing
     * collects is lost, and emit suspends until every active collector has taken it.
     */
    val eventos = _eventos.asSharedFlow()

    private var realtimeChannel: RealtimeChannel? = null
    /**
     * Created lazily on the first position update after a ride is loaded, and named after the
     * signed-in user rather than the ride.
     */
    private var gpsBroadcastChannel: RealtimeChannel? = null
    
    var corridaUiInfo by mutableStateOf<CorridaUiInfo?>(null)
        private set

    val embarquesStateList = mutableStateListOf<PassageiroReservaInfo>()

    var isLoadingGlobal by mutableStateOf(true)
    var erroMensagemGlobal by mutableStateOf<String?>(null)
    /**
     * Holds one of the phase strings used below: CARREGANDO_DADOS, NENHUMA,
     * AGUARDANDO_INICIO_BUSCA_PASSAGEIRO, VERIFICANDO_DESTINO_FINAL,
     * AGUARDANDO_INICIO_VIAGEM_FINAL, NAVEGANDO_PARA_DESTINO_FINAL or CONCLUIDA_LOCALMENTE.
     */
    var faseNavegacaoAtual by mutableStateOf("CARREGANDO_DADOS")
    var passageiroAlvoId by mutableStateOf<String?>(null)
    var rotaVisualizacaoMapaScreen by mutableStateOf<List<LatLng>?>(null)
    var motoristaLocalizacaoAtual by mutableStateOf<LatLng?>(null)
    var motoristaBearing by mutableStateOf(0f) // Direção do veículo
    var proximoDoDestinoFinal by mutableStateOf(false)
    var tempoEstimado by mutableStateOf<Double?>(null)
    var isCalculandoRota by mutableStateOf(false)
        internal set
    var ultimoDestinoCalculado: LatLng? = null
    /**
     * Set by iniciarObservacaoCorrida, replaceable through iniciarFinalizacaoManual, and invoked
     * by refreshData when a ride disappears after the first load.
     */
    internal var onFinishedCallback: (() -> Unit)? = null

    private var lastDbUpdateTime = 0L
    /**
     * Time and position of the last database write; they throttle salvarLocalizacaoMotorista in
     * updateMotoristaLocation.
     */
    private var lastDbUpdateLoc: LatLng? = null

    fun limparErro() {
        erroMensagemGlobal = null
    }

    fun buscarRotaNoViewModel(
        fusedLocationClient: FusedLocationProviderClient,
        context: Context,
        destinoLat: Double?,
        destinoLng: Double?,
        onSucesso: () -> Unit,
        onErro: (String) -> Unit
    ) {
        // The flag is raised before the coroutine starts, so a second call made while a route is
        // being computed returns without work; the setter is internal, so code elsewhere in the
        // module can lower it.
        if (isCalculandoRota) return
        isCalculandoRota = true
        viewModelScope.launch {
            // The callbacks are passed as onErro then onSucesso, the reverse of this method's
            // parameter order.
            buscarRotaEAtualizarEstado(fusedLocationClient, context, destinoLat, destinoLng, onErro, onSucesso)
        }
    }

    /**
     * The observation coroutine; cancelling it runs its finally block, which removes the ride and
     * GPS channels.
     */
    private var observationJob: Job? = null

    fun iniciarObservacaoCorrida(
        context: Context,
        solicitacaoId: String,
        onCorridaCancelada: () -> Unit,
        onCorridaFinalizada: () -> Unit
    ) {
        // Stored before the id check, so even a rejected id replaces the callback.
        onFinishedCallback = onCorridaFinalizada
        // A blank id returns before the cancel below, so any observation already running is left
        // in place.
        if (solicitacaoId.isBlank()) {
            erroMensagemGlobal = "ID inválido."
            isLoadingGlobal = false
            return
        }
        
        isLoadingGlobal = true 
        faseNavegacaoAtual = "CARREGANDO_DADOS"
        
        // Cancelling the earlier job first lets its cleanup remove its channels before new ones
        // are built.
        observationJob?.cancel()
        observationJob = viewModelScope.launch {
            // The first load runs while isLoadingGlobal is true, so reservations that already
            // exist raise no NovaReserva events.
            refreshData(context, solicitacaoId, onCorridaCancelada)
            
            try {
                // Connection failures are ignored and channel setup continues regardless.
                if (SupabaseClient.client.realtime.status.value != Realtime.Status.CONNECTED) {
                    SupabaseClient.client.realtime.connect()
                }
            } catch (_: Exception) {}

            // The channel name includes the ID, so each ride gets its own channel. Three filtered
            // flows cover the request, the shared ride and its reservations. A channel left joined
            // by an earlier opening of this ride takes no new flows, so it is removed first.
            SupabaseClient.client.realtime.subscriptions["realtime:monitor_detalhes_$solicitacaoId"]?.let { SupabaseClient.client.realtime.removeChannel(it) }
            val channel = SupabaseClient.client.realtime.channel("monitor_detalhes_$solicitacaoId")
            val flowSol = channel.postgresChangeFlow<PostgresAction>("public") {
                table = "solicitacoes_corridas"
                filter(FilterOperation("id", FilterOperator.EQ, solicitacaoId))
            }
            val flowRide = channel.postgresChangeFlow<PostgresAction>("public") {
                table = "corridas"
                filter(FilterOperation("id", FilterOperator.EQ, solicitacaoId))
            }
            // Reservations are matched by corrida_id with the same id, since that id may name
            // either a request or a shared ride.
            val flowReservas = channel.postgresChangeFlow<PostgresAction>("public") {
                table = "reservas"
                filter(FilterOperation("corrida_id", FilterOperator.EQ, solicitacaoId))
            }
            
            launch { observarCanalCorrida(channel, solicitacaoId) }
            // Each observer is a child of the observation job, so cancelling that job stops all of
            // them together.
            launch { EventoCorridaObservador(channel, this@DetalhesCorridaViewModel).observar() }
            launch { SolicitacaoObservador(flowSol, this@DetalhesCorridaViewModel, context, solicitacaoId, onCorridaCancelada).observar() }
            launch { CorridaObservador(flowRide, this@DetalhesCorridaViewModel, context, solicitacaoId, onCorridaCancelada).observar() }
            launch { ReservasObservador(flowReservas, this@DetalhesCorridaViewModel, context, solicitacaoId, onCorridaCancelada).observar() }
            
            realtimeChannel = channel
            // The channels leave with the observation, when it restarts and when the view model is
            // cleared; the GPS one is created again on the next position.
            try {
                awaitCancellation()
            } finally {
                // NonCancellable lets the suspending removeChannel calls complete even though the
                // coroutine is already cancelled.
                withContext(NonCancellable) {
                    SupabaseClient.client.realtime.removeChannel(channel)
                    gpsBroadcastChannel?.let { SupabaseClient.client.realtime.removeChannel(it) }
                    gpsBroadcastChannel = null
                }
            }
        }
    }

    /**
     * Tries the request table first and stops there on a hit; only when no request matches does it
     * read the shared-ride table and its reservations.
     */
    internal suspend fun refreshData(context: Context, solicitacaoId: String, onCorridaCancelada: () -> Unit) {
        try {
            val sol = SupabaseClient.client.from("solicitacoes_corridas").select { filter { eq("id", solicitacaoId) } }.decodeSingleOrNull<SolicitacaoSupabase>()
            if (sol != null) {
                Log.d("ViewModel", "RefreshData (Leilão): Status=${sol.status}, Passageiro=${sol.passageiro_nome}")
                // A request always yields a one-passenger ride; a missing id or passenger id
                // becomes an empty string.
                val info = CorridaUiInfo(sol.id ?: "", sol.vagas, status = sol.status ?: "AGUARDANDO", destino = sol.destino ?: "", localPartidaLatitude = sol.origem_lat, localPartidaLongitude = sol.origem_lng, destino_lat = sol.destino_lat, destino_lng = sol.destino_lng, motoristaId = sol.motorista_id, valor = sol.valor_final, passageirosIds = listOf(sol.passageiro_id ?: ""), isSharedRide = false)
                // Maps the request status to a boarding status: for example EM_ANDAMENTO becomes
                // EMBARCADO, while null or ACEITA fall through to AGUARDANDO.
                val statusEmbarque = when(sol.status) { "MOTORISTA_A_CAMINHO" -> "BUSCANDO"; "EM_ROTA_FINAL" -> "EMBARCADO"; "EM_ANDAMENTO" -> "EMBARCADO"; "CONCLUIDA" -> "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO"; else -> "AGUARDANDO" }
                val passageiro = PassageiroReservaInfo(sol.passageiro_id ?: "", sol.passageiro_nome ?: "Passageiro", sol.vagas, origemLat = sol.origem_lat, origemLng = sol.origem_lng, latEmbarque = sol.origem_lat, lngEmbarque = sol.origem_lng, statusEmbarque = statusEmbarque)
                
                val previousStatus = corridaUiInfo?.status
                corridaUiInfo = info
                embarquesStateList.clear()
                embarquesStateList.add(passageiro)
                processarLogicaNavegacao(info, previousStatus, listOf(passageiro), null, onCorridaCancelada)
                isLoadingGlobal = false
                return
            }

            // decodeList with firstOrNull yields null for no rows instead of failing.
            val ride = SupabaseClient.client.from("corridas").select { filter { eq("id", solicitacaoId) } }.decodeList<CorridaUiInfo>().firstOrNull()
            if (ride != null) {
                Log.d("ViewModel", "RefreshData (Compartilhada): Status=${ride.status}, Destino=${ride.destino}")
                // The decoded row does not mark itself as shared, so the flag is set here before
                // it is published.
                ride.isSharedRide = true
                val reservas = SupabaseClient.client.from("reservas").select { filter { eq("corrida_id", ride.id) } }.decodeList<PassageiroReservaInfo>()
                
                Log.d("ViewModel", "Reservas encontradas para lotação: ${reservas.size}")

                // New reservations are found by comparing against the list before it is replaced
                // below. Example: the list holds A and B, the fetch returns A, B and C, so one
                // NovaReserva event is emitted, for C. Blank ids are skipped, and removed
                // reservations raise nothing.
                if (!isLoadingGlobal) {
                    val idsAtuais = embarquesStateList.map { it.passageiroId }.toSet()
                    Log.d("ViewModel", "IDs Atuais: $idsAtuais")
                    reservas.forEach { 
                        Log.d("ViewModel", "Checando reserva: ${it.passageiroId} (${it.nome})")
                        if (it.passageiroId.isNotBlank() && !idsAtuais.contains(it.passageiroId)) {
                            Log.d("ViewModel", "NOTIFICANDO NOVA RESERVA: ${it.nome}")
                            // Emitted in its own coroutine because emit waits for collectors, and
                            // the refresh should not wait for them.
                            viewModelScope.launch { _eventos.emit(CorridaEvent.NovaReserva(it.nome, it.vagasReservadas)) }
                        }
                    }
                } else {
                    Log.d("ViewModel", "Ignorando notificação pois isLoadingGlobal=true (Carga inicial)")
                }

                val previousStatus = corridaUiInfo?.status
                corridaUiInfo = ride
                embarquesStateList.clear()
                embarquesStateList.addAll(reservas)
                processarLogicaNavegacao(ride, previousStatus, reservas, null, onCorridaCancelada)
                isLoadingGlobal = false
            } else {
                Log.w("ViewModel", "RefreshData: Corrida $solicitacaoId não encontrada em nenhuma tabela.")
                // After the first load, a ride missing from both tables is treated as finished;
                // during the first load the callback does not fire.
                if (!isLoadingGlobal) onFinishedCallback?.invoke()
            }
        } catch (e: Exception) { 
            Log.e("ViewModel", "Erro refreshData: ${e.message}")
            isLoadingGlobal = false 
        }
    }

    /**
     * Order matters: CONCLUIDA returns first, and EM_ROTA_FINAL returns before the cancellation
     * check. Example: status MOTORISTA_A_CAMINHO while the phase is CARREGANDO_DADOS picks the
     * first target.
     */
    private fun processarLogicaNavegacao(
        newInfo: CorridaUiInfo,
        previousStatus: String?,
        fetchedPassageiros: List<PassageiroReservaInfo>,
        alvoAnterior: String?,
        onCorridaCancelada: () -> Unit
    ) {
        Log.d("ViewModel", "ProcessarLogica: Status=${newInfo.status}, FaseAtual=$faseNavegacaoAtual")
        if (newInfo.status == "CONCLUIDA") { faseNavegacaoAtual = "CONCLUIDA_LOCALMENTE"; return }
        if (newInfo.status == "EM_ROTA_FINAL") {
            // Never moves the phase back once navigation to the final destination or local
            // conclusion has begun.
            if (faseNavegacaoAtual != "NAVEGANDO_PARA_DESTINO_FINAL" && faseNavegacaoAtual != "CONCLUIDA_LOCALMENTE") faseNavegacaoAtual = "AGUARDANDO_INICIO_VIAGEM_FINAL"
            return
        }
        if ((newInfo.status == "ACEITA" || newInfo.status == "MOTORISTA_A_CAMINHO") && (faseNavegacaoAtual == "CARREGANDO_DADOS" || faseNavegacaoAtual == "NENHUMA")) {
            definirProximoAlvo(null)
        }
        // Any status containing CANCELADA, in any letter case, triggers the cancellation callback.
        if (newInfo.status.contains("CANCELADA", ignoreCase = true)) onCorridaCancelada()
    }

    /**
     * Does nothing once the ride is concluded locally; otherwise the callback stores the chosen
     * passenger, and a null choice moves the phase to checking the final destination.
     */
    fun definirProximoAlvo(idProcessado: String?) {
        Log.d("ViewModel", "definirProximoAlvo chamado. Fase Atual: $faseNavegacaoAtual")
        if (faseNavegacaoAtual == "CONCLUIDA_LOCALMENTE") return
        definirProximoAlvoAposCarregamentoOuEmbarque(embarquesStateList, corridaUiInfo, motoristaLocalizacaoAtual, idProcessado) { novoAlvoId ->
            Log.d("ViewModel", "Novo alvo definido: $novoAlvoId")
            passageiroAlvoId = novoAlvoId
            faseNavegacaoAtual = if (novoAlvoId != null) "AGUARDANDO_INICIO_BUSCA_PASSAGEIRO" else "VERIFICANDO_DESTINO_FINAL"
        }
    }

    /** Conclui a corrida manualmente; onFinished, se informado, substitui o callback de finalização */
    fun iniciarFinalizacaoManual(solicitacaoId: String, onFinished: (() -> Unit)? = null) {
        if (onFinished != null) onFinishedCallback = onFinished
        // Setting the phase before the remote call stops definirProximoAlvo and later
        // EM_ROTA_FINAL updates from changing it.
        faseNavegacaoAtual = "CONCLUIDA_LOCALMENTE"
        concluirCorrida(solicitacaoId)
    }

    private fun concluirCorrida(solicitacaoId: String) {
        // Only raised here; nothing in this class clears it after the launch.
        isLoadingGlobal = true
        viewModelScope.launch {
            concluirCorridaRemoto(solicitacaoId)
        }
    }

    fun cancelarCorrida(solicitacaoId: String, onCancelled: () -> Unit) {
        viewModelScope.launch {
            cancelarCorridaRemoto(solicitacaoId, onCancelled)
        }
    }

    /**
     * The local position and bearing update on every call; broadcasting and saving need both a
     * loaded ride and a signed-in user.
     */
    fun updateMotoristaLocation(newLoc: LatLng, bearing: Float, context: Context, fusedLocationClient: FusedLocationProviderClient) {
        motoristaLocalizacaoAtual = newLoc
        motoristaBearing = bearing
        val info = corridaUiInfo ?: return
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return

        viewModelScope.launch {
            try {
                if (gpsBroadcastChannel == null) {
                    gpsBroadcastChannel = SupabaseClient.client.realtime.channel("gps_$uid")
                    gpsBroadcastChannel?.subscribe()
                }
                gpsBroadcastChannel?.broadcast("posicao", buildJsonObject {
                    put("lat", newLoc.latitude)
                    put("lng", newLoc.longitude)
                    put("id", uid)
                    put("bearing", bearing)
                    // The ride status travels with each position so listeners see the current
                    // phase.
                    put("status", info.status)
                })
            } catch (e: Exception) { Log.e("ViewModel", "Erro broadcast GPS: ${e.message}") }
        }

        // Persiste a posição no banco só após 30 m percorridos ou 45 s decorridos
        val now = System.currentTimeMillis()
        val results = FloatArray(1)
        lastDbUpdateLoc?.let { last -> Location.distanceBetween(last.latitude, last.longitude, newLoc.latitude, newLoc.longitude, results) }
        // results[0] stays 0 when no position has been saved yet; the null check below covers that
        // case.
        val distanceMoved = results[0]
        val timeElapsed = now - lastDbUpdateTime
        // Example: 35 m after 10 s saves (distance), 10 m after 50 s saves (time), and 10 m after
        // 20 s does not.
        if (lastDbUpdateLoc == null || distanceMoved > 30f || timeElapsed > 45_000) {
            // The markers advance before the save runs and regardless of its outcome, so the next
            // write waits for the next threshold.
            lastDbUpdateLoc = newLoc
            lastDbUpdateTime = now
            viewModelScope.launch { salvarLocalizacaoMotorista(info, newLoc, bearing) }
        }
    }
}
