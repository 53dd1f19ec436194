/*
 * Watches one driver's rides through Supabase Realtime and mirrors them into FloatingBubbleService
 * state. start() connects if needed, opens a channel named after the uid on
 * public.solicitacoes_corridas, runs one check, subscribes, and then re-runs checkSupabase on
 * every insert or update. The channel is removed when the listener stops. checkSupabase queries
 * both ride tables, merges the rows into CorridaUiInfo, and picks one ride for proximity and one
 * for the popup. It then writes activeRideForProximity, lastRideDataReceived and
 * ridePopUpDismissedManually on the service before calling updateRidePopUpVisibility.
 */
package com.bravivo.simmotorista.servicos

import android.util.Log
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.corridaativa.CorridaUiInfo
import com.bravivo.simmotorista.telas.dashboard.componentes.MinhaCorridaSupabase
import com.bravivo.simmotorista.telas.dashboard.componentes.SolicitacaoSupabase
import com.bravivo.simmotorista.utils.RideManager
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The uid names the realtime channel and filters both queries, and the service receives every
 * result of a check.
 */
internal class DriverRidesWatcher(
    private val uid: String,
    private val service: FloatingBubbleService
) {
    /**
     * Suspends for as long as the change flow is collected. Any exception is logged rather than
     * rethrown, and the channel is removed in either case.
     */
    suspend fun start() {
        try {
            Log.d("FloatingBubbleService", "Conectando ao Realtime do Supabase...")

            // Garantir conexão
            if (SupabaseClient.client.realtime.status.value != Realtime.Status.CONNECTED) {
                // Connects only when the status is not already CONNECTED, so a repeated start()
                // does not reconnect a live socket.
                SupabaseClient.client.realtime.connect()
                Log.d("FloatingBubbleService", "Realtime conectado com sucesso")
            }

            // Canal para ouvir novas corridas e mudanças de status
            val channel = SupabaseClient.client.realtime.channel("service_rides_$uid")

            // Flow de atualizações
            val changeFlow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                // The only filter is the table, not motorista_id, so any insert or update on the
                // table triggers a full re-query for this driver, even when the row belongs to
                // someone else.
                table = "solicitacoes_corridas"
            }

            // Disparar checagem inicial
            checkSupabase()

            // Inscrever canal
            channel.subscribe()
            // The change flow is built before subscribe(), so events arriving after subscription
            // are routed to it.
            Log.d("FloatingBubbleService", "Inscrito no canal service_rides_$uid")

            // Inserts and updates both run the full check instead of reading the event payload,
            // and deletes and other actions are ignored.
            changeFlow.collect { action ->
                when (action) {
                    is PostgresAction.Update -> {
                        // Qualquer alteração pode ser relevante para nós se estivermos envolvidos
                        checkSupabase()
                    }
                    is PostgresAction.Insert -> {
                        // Nova insercao se for para mim
                        checkSupabase()
                    }
                    else -> {}
                }
            }

        } catch (e: Exception) {
            // Failures from connect, subscribe or collection all end the listener here, and the
            // finally block still runs.
            Log.e("FloatingBubbleService", "Erro fatal no Listener de Corridas: ${e.message}")
        } finally {
            // O canal sai junto com o listener, para que o próximo start() do serviço assine de novo
            withContext(NonCancellable) {
                // NonCancellable lets the channel removal finish even when the surrounding
                // coroutine is being cancelled.
                val realtime = SupabaseClient.client.realtime
                // The subscriptions map is keyed by the "realtime:" prefix plus the channel name,
                // and nothing happens if no entry exists.
                realtime.subscriptions["realtime:service_rides_$uid"]?.let { realtime.removeChannel(it) }
            }
        }
    }
    /**
     * Recomputes the popup and proximity state from scratch on each call, so calling it repeatedly
     * only overwrites the same fields.
     */
    internal suspend fun checkSupabase() {
        try {
            Log.d("FloatingBubbleService", "Executando checkSupabase (Monitorando minhas corridas)")

            // 1. Buscar corridas em andamento ou ACEITA
            val minhasCorridas = try {
                // Rows match the uid and any one of the four statuses.
                SupabaseClient.client.from("solicitacoes_corridas").select {
                    filter {
                        eq("motorista_id", uid)
                        or {
                            eq("status", "EM_ROTA_FINAL")
                            eq("status", "EM_ANDAMENTO")
                            eq("status", "ACEITA")
                            eq("status", "MOTORISTA_A_CAMINHO")
                        }
                    }
                }.decodeList<SolicitacaoSupabase>()
            } catch (e: Exception) {
                Log.w("FloatingBubbleService", "Aviso: Falha ao buscar em solicitacoes_corridas (motorista_id pode não existir): ${e.message}")
                // A failed query counts as no rows, so the other table can still supply rides.
                emptyList<SolicitacaoSupabase>()
            }

            // 1b. Buscar na tabela 'corridas' também
            val minhasCorridasTabela = try {
                SupabaseClient.client.from("corridas").select {
                    filter {
                        eq("motorista_id", uid)
                        or {
                            eq("status", "EM_ROTA_FINAL")
                            eq("status", "EM_ANDAMENTO")
                            eq("status", "ACEITA")
                            eq("status", "MOTORISTA_A_CAMINHO")
                        }
                    }
                }.decodeList<MinhaCorridaSupabase>()
            } catch (e: Exception) {
                Log.e("FloatingBubbleService", "Erro ao buscar em 'corridas': ${e.message}")
                // As above, a failure in the corridas table does not block rides from
                // solicitacoes_corridas.
                emptyList<MinhaCorridaSupabase>()
            }

            Log.d("FloatingBubbleService", "Encontradas ${minhasCorridas.size} solicitacoes e ${minhasCorridasTabela.size} corridas relevantes")

            // Requests come first in the merged list, so they win both firstOrNull picks below. A
            // null status becomes "AGUARDANDO", which matches neither pick, and a missing
            // vagasTotal becomes 1.
            val corridasMapeadas = minhasCorridas.map { solicitacao ->
                CorridaUiInfo(
                    id = solicitacao.id,
                    vagas_total = solicitacao.vagas,
                    status = solicitacao.status ?: "AGUARDANDO",
                    destino = solicitacao.destino ?: "",
                    destino_lat = solicitacao.destino_lat,
                    destino_lng = solicitacao.destino_lng,
                    motoristaId = solicitacao.motorista_id,
                    valor = solicitacao.valor_final
                )
            } + minhasCorridasTabela.map { corrida ->
                CorridaUiInfo(
                    id = corrida.id,
                    vagas_total = corrida.vagasTotal ?: 1,
                    status = corrida.status ?: "AGUARDANDO",
                    destino = corrida.destino ?: "",
                    destino_lat = corrida.destinoLat,
                    destino_lng = corrida.destinoLng,
                    motoristaId = corrida.motoristaId,
                    valor = corrida.valor
                )
            }

            // The first ride in EM_ANDAMENTO or EM_ROTA_FINAL is published for proximity, or null
            // if there is none.
            val activeRide = corridasMapeadas.firstOrNull { it.status == "EM_ANDAMENTO" || it.status == "EM_ROTA_FINAL" }
            service.activeRideForProximity = activeRide
            if (activeRide != null) {
                Log.d("FloatingBubbleService", "Corrida ATIVA identificada para proximidade: ${activeRide.id}")
            }

            // The first ACEITA or MOTORISTA_A_CAMINHO ride not in ridesToIgnoreForPopup is chosen.
            // For example, if ride A is ignored and ride B is ACEITA, the popup shows B.
            val corridaLotada = corridasMapeadas.firstOrNull { 
                (it.status == "ACEITA" || it.status == "MOTORISTA_A_CAMINHO") && 
                it.status != "EM_ANDAMENTO" &&
                it.status != "EM_ROTA_FINAL" &&
                !RideManager.ridesToIgnoreForPopup.contains(it.id) &&
                !(activeRide != null && activeRide.id == it.id)
            }

            if (corridaLotada != null) {
                Log.d("FloatingBubbleService", "Corrida para POPUP encontrada: ${corridaLotada.id} status ${corridaLotada.status}")
                
                val popUpData = mapOf(
                    "id" to corridaLotada.id,
                    "destino" to corridaLotada.destino,
                    "vagas_ocupadas" to corridaLotada.vagas_total.toString(),
                    "vagas_totais" to corridaLotada.vagas_total.toString(),
                    "status" to corridaLotada.status
                )

                // Only a change of ride id clears a manual dismissal, so re-checking the same ride
                // keeps the popup hidden after the user closed it.
                if (corridaLotada.id != service.lastRideDataReceived?.get("id")) {
                    Log.d("FloatingBubbleService", "Nova corrida recebida para popup, resetando dismiss manual")
                    service.ridePopUpDismissedManually = false
                }

                service.lastRideDataReceived = popUpData
                service.updateRidePopUpVisibility()
            } else {
                Log.d("FloatingBubbleService", "Nenhuma corrida pendente de popup encontrada.")
                // With no candidate, the popup data and the dismissal flag are cleared together
                // before visibility is recomputed.
                service.lastRideDataReceived = null
                service.ridePopUpDismissedManually = false
                service.updateRidePopUpVisibility()
            }
        } catch (e: Exception) {
            // Errors from mapping or from the service calls are logged with their stack trace, and
            // the service fields keep whatever values were last written.
            Log.e("FloatingBubbleService", "Erro ao verificar Supabase (Minhas Corridas): ${e.message}", e)
        }
    }
}
