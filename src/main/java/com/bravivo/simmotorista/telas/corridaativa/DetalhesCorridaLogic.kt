/*
 * Supports the active-ride screen: it chooses which waiting passenger to pick up next, fetches a
 * driving route from an OSRM server and decodes it for the map, formats status, money and duration
 * text, and concludes or cancels a ride in Supabase. Route fetching first settles an origin (the
 * override, otherwise a GPS fix) and then queries the server, falling back to a straight line.
 * Conclusion and cancellation both look the id up in solicitacoes_corridas first and only then in
 * corridas. The table that matched decides which rows are updated or deleted, and a
 * historico_corridas row is written before either.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.componentes.SolicitacaoSupabase
import com.bravivo.simmotorista.utils.GlobalConfig
import com.bravivo.simmotorista.utils.ReferralUtils
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// --- HELPER FUNCTIONS & MATH ---
fun calcularDistanciaMetros(ponto1: LatLng, ponto2: LatLng): Float {
    // Size one is enough because only the distance in meters, which distanceBetween writes into
    // index 0, is read.
    val resultados = FloatArray(1)
    Location.distanceBetween(ponto1.latitude, ponto1.longitude, ponto2.latitude, ponto2.longitude, resultados)
    return resultados[0]
}

// --- ✅ LÓGICA DE DEFINIÇÃO DE METAS ---
fun definirProximoAlvoAposCarregamentoOuEmbarque(
    passageiros: List<PassageiroReservaInfo>,
    corridaInfoLocal: CorridaUiInfo?,
    localizacaoMotorista: LatLng?,
    idPassageiroProcessado: String?,
    onNovoAlvoDefinido: (String?) -> Unit
) {
    // ✅ Se a corrida for nula, não calcula alvo
    if (corridaInfoLocal == null) {
        // Passing null through the callback clears the current target rather than leaving the
        // previous one in place.
        onNovoAlvoDefinido(null)
        return
    }

    // Only EM_ANDAMENTO, MOTORISTA_A_CAMINHO and EM_ROTA_FINAL let a target be computed; every
    // other status clears it.
    val status = corridaInfoLocal.status
    
    // ✅ Evitar calcular alvo se estiver concluída ou cancelada
    val deveIniciarColetaIndividual = when (status) {
        "EM_ANDAMENTO", "MOTORISTA_A_CAMINHO", "EM_ROTA_FINAL" -> !status.contains("CANCELADA", true) && status != "CONCLUIDA"
        else -> false
    }
    
    if (!deveIniciarColetaIndividual) {
        onNovoAlvoDefinido(null)
        return
    }

    // CALCULATE NEXT PICKUP TARGET
    var passageirosAguardando = passageiros.filter {
        (it.statusEmbarque == "AGUARDANDO" || it.statusEmbarque == "BUSCANDO") &&
                it.getLatFinal() != null &&
                it.getLngFinal() != null &&
                it.passageiroId != idPassageiroProcessado
    }

    // Nearest-first ordering applies only to shared rides with a known driver position, otherwise
    // input order decides. Example: with passengers 300 m and 120 m away, the 120 m one becomes
    // the target. The passenger just processed was filtered out above, so it is never returned
    // again.
    if (localizacaoMotorista != null && corridaInfoLocal.isSharedRide) {
        passageirosAguardando = passageirosAguardando.sortedBy {
            calcularDistanciaMetros(localizacaoMotorista, LatLng(it.getLatFinal() ?: 0.0, it.getLngFinal() ?: 0.0))
        }
    }

    // An empty list yields null, which clears the target.
    val proximoAlvo = passageirosAguardando.firstOrNull()
    onNovoAlvoDefinido(proximoAlvo?.passageiroId)
}

// --- ROTA (OSRM + GOOGLE POLYLINE DECODER) ---
@SuppressLint("MissingPermission")
suspend fun buscarRotaParaMapaScreen(
    fusedLocationClient: FusedLocationProviderClient,
    context: Context,
    destinoLat: Double?,
    destinoLng: Double?,
    originOverride: LatLng? = null,
    onRotaDecodificada: (List<LatLng>, Double?) -> Unit,
    onFalha: (String) -> Unit
) {
    // An override skips the permission check and GPS entirely; each return inside this block ends
    // the whole function after onFalha.
    val originLatLng = originOverride ?: run {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            onFalha("Sem permissão GPS")
            return
        }

        try {
            // lastLocation is null when no cached fix exists, so a fresh high-accuracy fix is
            // requested with no cancellation token.
            val loc = fusedLocationClient.lastLocation.await()
                ?: fusedLocationClient.getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null).await()

            if (loc == null) {
                onFalha("GPS instável")
                return
            }
            LatLng(loc.latitude, loc.longitude)
        } catch (e: Exception) {
            onFalha("Erro GPS: ${e.message}")
            return
        }
    }

    if (destinoLat == null || destinoLng == null) {
        onFalha("Destino inválido")
        return
    }

    val destinationLatLng = LatLng(destinoLat, destinoLng)

    // Usando HttpClient Ktor
    val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
        install(HttpTimeout) {
            // Each request to a route server is abandoned after 15 seconds, and the resulting
            // exception moves on to the next server.
            requestTimeoutMillis = 15000
        }
    }

    // Lista de servidores de rotas (endereço das configurações)
    val rotaServers = listOf(
        GlobalConfig.osrmUrl
    )

    var sucessoRota = false

    // Servers are tried in order until one returns a usable route; any exception or unusable reply
    // falls through to the next.
    for (baseUrl in rotaServers) {
        // ✅ OSRM usa formato Longitude,Latitude (X,Y) -> 8 casas decimais
        val originStr = String.format(Locale.US, "%.8f,%.8f", originLatLng.longitude, originLatLng.latitude)
        val destStr = String.format(Locale.US, "%.8f,%.8f", destinationLatLng.longitude, destinationLatLng.latitude)
        // ✅ overview=full para traçado detalhado e perfil de carro
        val urlRota = "$baseUrl/route/v1/driving/$originStr;$destStr?overview=full&geometries=polyline"

        try {
            val response = client.get(urlRota)
            if (response.status.isSuccess()) {
                val responseText = response.body<String>()
                
                val json = Json { ignoreUnknownKeys = true }
                val data = json.decodeFromString<OsrmResponse>(responseText)

                // Only an "Ok" code with at least one route counts as success, and the first route
                // is used; otherwise the loop continues.
                if (data.code == "Ok" && data.routes.isNotEmpty()) {
                    val rota = data.routes[0]
                    val decodedPath = PolyUtil.decode(rota.geometry)
                    // ✅ Entrega o traçado e a duração para o mapa
                    onRotaDecodificada(decodedPath, rota.duration)
                    sucessoRota = true
                    break
                }
            }
        } catch (e: Exception) {
            // Tenta o próximo servidor
            continue
        }
    }

    // The straight-line fallback has exactly two points and a null duration, which formatDuration
    // shows as "...".
    if (!sucessoRota) {
        // ✅ Sem rota válida: entrega a linha reta entre origem e destino
        onRotaDecodificada(listOf(originLatLng, destinationLatLng), null)
    }
    client.close()
}

// --- UTILS ---
fun String.formatStatus(): String {
    // Example: "MOTORISTA_A_CAMINHO" becomes "Motorista a caminho".
    return this.replace("_", " ").lowercase(Locale.getDefault()).replaceFirstChar { 
        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() 
    }
}

fun formatCurrency(value: Double?): String {
    // A null value gets a fixed zero string; other values use Brazilian currency formatting, in
    // the form R$ 12,50.
    if (value == null) return "R$ 0,00"
    return NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value)
}

fun formatDuration(seconds: Double?): String {
    // Null, zero and negative durations all show "...".
    if (seconds == null || seconds <= 0) return "..."
    // Minutes are truncated: 125 seconds gives "2 min", 59 seconds gives 0 and so "Menos de 1
    // min".
    val minutes = (seconds / 60).toInt()
    return if (minutes < 1) "Menos de 1 min" else "$minutes min"
}

suspend fun concluirCorridaSupabase(solicitacaoId: String): Result<Unit> {
    val tag = "Finalizacao"
    val client = SupabaseClient.client
    return try {
        // ✅ Extrai informações da corrida (Individual ou Compartilhada)
        val soli = client.from("solicitacoes_corridas").select { filter { eq("id", solicitacaoId) } }.decodeList<SolicitacaoSupabase>().firstOrNull()
        val ride = if (soli == null) {
            client.from("corridas").select { filter { eq("id", solicitacaoId) } }.decodeList<CorridaUiInfo>().firstOrNull()
        } else null

        // Thrown inside the try, so the caller receives Result.failure instead of an exception.
        if (soli == null && ride == null) throw Exception("Corrida não encontrada")

        // ✅ Extrai o valor REAL somando as reservas (se for compartilhada) ou usando o valor da solicitação
        var valorRealCalculado = 0.0
        var idMotorista = ""

        if (ride != null) {
            // Shared ride total: reservation values of 25.0, 30.0 and a VIAGEM_CANCELADA one of
            // 20.0 give 55.0.
            val reservas = client.from("reservas").select { filter { eq("corrida_id", solicitacaoId) } }.decodeList<PassageiroReservaInfo>()
            valorRealCalculado = reservas.filter { it.statusEmbarque != "VIAGEM_CANCELADA" }.sumOf { it.valorTotalReserva }
            idMotorista = ride.motoristaId ?: ""
        } else {
            // For a request, a null valor_final counts as 0.0 and a missing driver id as an empty
            // string.
            valorRealCalculado = soli?.valor_final ?: 0.0
            idMotorista = soli?.motorista_id ?: ""
        }

        // 1. Insere no histórico mestre
        client.from("historico_corridas").insert(buildJsonObject {
            put("id", solicitacaoId)
            put("motorista_id", idMotorista)
            put("status", "CONCLUIDA")
            put("origem", soli?.origem ?: "Origem")
            // Origin comes only from a request, so shared rides always record the placeholder
            // "Origem".
            put("destino", soli?.destino ?: ride?.destino ?: "Destino")
            put("valor_total", valorRealCalculado)
            put("vagas_totais", soli?.vagas ?: ride?.vagas_total ?: 1)
            // The timestamp uses the device's time zone and carries no offset.
            put("concluida_em", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        })

        // 2. Limpa rastros ativos e marca a corrida como concluída
        if (soli != null) {
            // Offers are deleted, but the request itself is kept and marked CONCLUIDA.
            client.from("ofertas_corridas").delete { filter { eq("solicitacao_id", solicitacaoId) } }
            client.from("solicitacoes_corridas").update(buildJsonObject { put("status", "CONCLUIDA") }) { filter { eq("id", solicitacaoId) } }
        } else if (ride != null) {
            client.from("corridas").update(buildJsonObject { put("status", "CONCLUIDA") }) { filter { eq("id", solicitacaoId) } }
        }

        // 3. Atualização Atômica de Estatísticas do Motorista
        if (idMotorista.isNotBlank()) {
            try {
                // The date passed to the RPC follows the device's time zone.
                val hoje = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
                client.postgrest.rpc("finalizar_estatisticas_motorista", buildJsonObject {
                    put("p_motorista_id", idMotorista)
                    put("p_valor_ganhado", valorRealCalculado)
                    put("p_data_hoje", hoje)
                })
                Log.d(tag, "Estatísticas atômicas atualizadas para $idMotorista")
            } catch (e: Exception) {
                Log.e(tag, "Erro ao atualizar estatísticas do motorista: ${e.message}")
            }
            
            try { ReferralUtils.distributeCommissionsSupabase(idMotorista, valorRealCalculado) } catch (e: Exception) { Log.e(tag, "Erro comissões: ${e.message}") }
        }

        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(tag, "Erro: ${e.message}")
        Result.failure(e)
    }
}

suspend fun cancelarCorridaSupabase(solicitacaoId: String): Result<Unit> {
    val client = SupabaseClient.client
    return try {
        val soli = client.from("solicitacoes_corridas").select { filter { eq("id", solicitacaoId) } }.decodeList<SolicitacaoSupabase>().firstOrNull()
        val ride = if (soli == null) {
            client.from("corridas").select { filter { eq("id", solicitacaoId) } }.decodeList<CorridaUiInfo>().firstOrNull()
        } else null

        if (soli == null && ride == null) throw Exception("Corrida não encontrada")

        // Request fields take precedence over ride fields for both driver id and value.
        val idMotorista = soli?.motorista_id ?: ride?.motoristaId ?: ""
        // Unlike conclusion, a shared ride's value here is the ride's own valor, not a sum of
        // reservations.
        val valor = soli?.valor_final ?: ride?.valor ?: 0.0

        // Same history table as conclusion, but with cancelada_em instead of concluida_em and no
        // vagas_totais.
        client.from("historico_corridas").insert(buildJsonObject {
            put("id", solicitacaoId)
            put("motorista_id", idMotorista)
            put("status", "CANCELADA_PELO_MOTORISTA")
            put("origem", soli?.origem ?: "Origem")
            put("destino", soli?.destino ?: ride?.destino ?: "Destino")
            put("valor_total", valor)
            put("cancelada_em", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        })

        // Cancellation deletes the active rows instead of updating a status. Deletes run one by
        // one, so a failure midway leaves the earlier ones done and returns failure.
        if (soli != null) {
            client.from("ofertas_corridas").delete { filter { eq("solicitacao_id", solicitacaoId) } }
            client.from("solicitacoes_corridas").delete { filter { eq("id", solicitacaoId) } }
            client.from("reservas").delete { filter { eq("corrida_id", solicitacaoId) } }
        } else if (ride != null) {
            // For a shared ride, reservations are removed before the ride row they reference.
            client.from("reservas").delete { filter { eq("corrida_id", solicitacaoId) } }
            client.from("corridas").delete { filter { eq("id", solicitacaoId) } }
        }

        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("Cancelamento", "Erro: ${e.message}")
        Result.failure(e)
    }
}
