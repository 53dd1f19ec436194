/*
 * Creates a ride record for the driver and reports the result back through the caller's Compose
 * state. The origin address comes from reverse geocoding, while the destination text and
 * coordinates depend on whether lotação mode is on. A route polyline may then be fetched from an
 * OSRM server before a Supabase RPC stores the ride, and the new ride id is pulled out of its
 * reply. On success the form fields are cleared and either onLotacaoDataChange or onCorridaCriada
 * is called; on failure only erroMsg and isCreatingRide change.
 */
package com.bravivo.simmotorista.telas.dashboard

import android.content.Context
import android.location.Geocoder
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseUser
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.telas.dashboard.componentes.Local
import com.bravivo.simmotorista.telas.dashboard.componentes.OSRMResponse
import com.bravivo.simmotorista.utils.GlobalConfig
import io.github.jan.supabase.postgrest.postgrest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Outside lotação mode selectedDestination must be non-null, because the !! reads throw and the
 * outer catch turns that into the error message. This function only ever sets isCreatingRide to
 * false, never to true.
 */
internal suspend fun criarCorrida(
    context: Context,
    motoristaLocalizacao: LatLng,
    onLotacaoDataChange: (Map<String, Any?>?) -> Unit,
    assentosInt: Int?,
    valorDouble: Double?,
    onCorridaCriada: () -> Unit,
    isLotacaoModeState: MutableState<Boolean>,
    viaTextoState: MutableState<String>,
    letreiroTextoState: MutableState<String>,
    selectedDestinationState: MutableState<Local?>,
    lotacaoDestinoCoordsState: MutableState<LatLng?>,
    user: FirebaseUser?,
    userDataState: MutableState<MotoristaSupabase?>,
    searchTextState: MutableState<String>,
    valorInputState: MutableState<String>,
    isCreatingRideState: MutableState<Boolean>,
    erroMsgState: MutableState<String>
) {
    // These delegated properties read the caller's state on each access, and the var ones write
    // straight back into it.
    val isLotacaoMode by isLotacaoModeState
    val viaTexto by viaTextoState
    val letreiroTexto by letreiroTextoState
    var selectedDestination by selectedDestinationState
    val lotacaoDestinoCoords by lotacaoDestinoCoordsState
    val userData by userDataState
    var searchText by searchTextState
    var valorInput by valorInputState
    var isCreatingRide by isCreatingRideState
    var erroMsg by erroMsgState
    try {
        val isLotacao = isLotacaoMode
        val geocoder = Geocoder(context, Locale.getDefault())
        // If geocoding throws or finds nothing, the origin falls back to the fixed label "Minha
        // Localização".
        val addresses = try {
            geocoder.getFromLocation(motoristaLocalizacao.latitude, motoristaLocalizacao.longitude, 1)
        } catch (e: Exception) { null }
        val enderecoOrigem = addresses?.firstOrNull()?.getAddressLine(0) ?: "Minha Localização"
        val finalDestino = if (!isLotacao) {
            selectedDestination!!.endereco
        } else {
            val via = viaTexto
            // For example, letreiro "Centro" with via "Rodoviária" gives "Centro (Rodoviária)",
            // and a blank via leaves just "Centro".
            if (via.isNotBlank()) "${letreiroTexto} (${via})" else letreiroTexto
        }
        val finalLat = if (isLotacao) {
            // If no lotação destination coordinates were picked, the destination is recorded at
            // the driver's own position.
            lotacaoDestinoCoords?.latitude ?: motoristaLocalizacao.latitude
        } else {
            selectedDestination!!.latitude
        }
        val finalLng = if (isLotacao) {
            lotacaoDestinoCoords?.longitude ?: motoristaLocalizacao.longitude
        } else {
            selectedDestination!!.longitude
        }
        // The polyline stays null when no route is returned or the request fails, and is then sent
        // to the RPC as JSON null.
        var rotaPolyline: String? = null
        if (isLotacao) {
            val destino = lotacaoDestinoCoords
            if (destino != null) {
                try {
                    // use closes the client also when the request or decoding throws.
                    HttpClient(Android) {
                        install(ContentNegotiation) {
                            json(Json { ignoreUnknownKeys = true })
                        }
                    }.use { client ->
                        val osrmUrl = "${GlobalConfig.osrmUrl}/route/v1/driving/${motoristaLocalizacao.longitude},${motoristaLocalizacao.latitude};${destino.longitude},${destino.latitude}?overview=full&geometries=polyline"
                        // The URL puts longitude before latitude, as OSRM coordinate pairs
                        // require, and asks for the full geometry as an encoded polyline. Only the
                        // first route is kept.
                        val res = client.get(osrmUrl).body<OSRMResponse>()
                        if (res.routes.isNotEmpty()) {
                            rotaPolyline = res.routes[0].geometry
                        }
                    }
                } catch (e: Exception) {
                    // A routing failure is only logged, and the ride is still created without a
                    // route.
                    Log.e("HomeFeed", "Erro OSRM: ${e.message}")
                }
            }
        } else if (selectedDestination != null) {
            // Any error in this branch is swallowed, so the ride is created without a polyline.
            try {
                val local = selectedDestination
                HttpClient(Android) {
                    install(ContentNegotiation) {
                        json(Json { ignoreUnknownKeys = true })
                    }
                }.use { client ->
                    val osrmUrl = "${GlobalConfig.osrmUrl}/route/v1/driving/${motoristaLocalizacao.longitude},${motoristaLocalizacao.latitude};${local!!.longitude},${local.latitude}?overview=full&geometries=polyline"
                    val res = client.get(osrmUrl).body<OSRMResponse>()
                    if (res.routes.isNotEmpty()) {
                        rotaPolyline = res.routes[0].geometry
                    }
                }
            } catch (e: Exception) { }
        }
        // Every parameter name carries the p_ prefix. The fee is fixed at 1.0, and a missing user
        // sends an empty driver id.
        val response = SupabaseClient.client.postgrest.rpc("criar_corrida_com_debito", buildJsonObject {
            put("p_motorista_id", user?.uid ?: "")
            put("p_taxa", 1.0)
            put("p_origem", enderecoOrigem)
            put("p_origem_lat", motoristaLocalizacao.latitude)
            put("p_origem_lng", motoristaLocalizacao.longitude)
            put("p_destino", finalDestino)
            put("p_destino_lat", finalLat)
            put("p_destino_lng", finalLng)
            put("p_motorista_nome", userData?.nome ?: (user?.displayName ?: "Motorista"))
            // Lotação rides replace plate, brand and model with "LOTAÇÃO". Otherwise missing
            // profile data becomes "---".
            put("p_placa_veiculo", if (isLotacaoMode) "LOTAÇÃO" else (userData?.placa ?: "---"))
            put("p_marca_veiculo", if (isLotacaoMode) "LOTAÇÃO" else (userData?.marca ?: "---"))
            put("p_modelo_veiculo", if (isLotacaoMode) "LOTAÇÃO" else (userData?.modelo ?: "---"))
            // A null seat count or total value is written as JSON null.
            put("p_vagas", assentosInt)
            put("p_valor_total", valorDouble)
            put("p_status", if (isLotacaoMode) "LOTACAO_ATIVA" else "AGUARDANDO_PASSAGEIROS")
            put("p_partida_imediata", true)
            put("p_horario_partida", "Agora")
            put("p_rota_polyline", rotaPolyline?.let { JsonPrimitive(it) } ?: JsonNull)
            put("p_tipo_veiculo", userData?.tipo_veiculo ?: "CARRO")
        })
        val rawId = response.data
        // The RPC result may be an object, an array of objects or a bare quoted id
        val corridaId = try {
            when {
                // For example, {"id":"abc"} and [{"id":"abc"}] both give abc, and "abc" with
                // quotes gives abc once the quotes are stripped. A parse error or a missing id
                // gives an empty string.
                rawId.startsWith("{") -> {
                    Json.parseToJsonElement(rawId).jsonObject["id"]?.jsonPrimitive?.content ?: ""
                }
                rawId.startsWith("[") -> {
                    Json.parseToJsonElement(rawId).jsonArray
                        .firstOrNull()?.jsonObject
                        ?.get("id")?.jsonPrimitive?.content ?: ""
                }
                else -> rawId.replace("\"", "")
            }
        } catch (e: Exception) { "" }
        // The map repeats the seat count as both current and total seats, and its id may be empty
        // if extraction failed.
        if (isLotacaoMode) {
            onLotacaoDataChange(mapOf(
                "id" to corridaId,
                "letreiro" to letreiroTexto,
                "via" to viaTexto,
                "vagas" to assentosInt,
                "vagas_totais" to assentosInt,
                "valor" to valorDouble
            ))
        }
        // The form is reset only after the RPC has returned, so a failed call leaves the user's
        // input in place.
        selectedDestination = null
        searchText = ""
        valorInput = ""
        isCreatingRide = false
        if (!isLotacaoMode) {
            onCorridaCriada()
        }
    } catch (e: Exception) {
        // Exceptions from the RPC or from a missing destination land here, leaving the form fields
        // untouched.
        erroMsg = "Erro ao criar!"
        isCreatingRide = false
    }
}
