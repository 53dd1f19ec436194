// Part of the local stand-in for the Supabase servers used in runs and tests: the database
// functions the app calls at /rest/v1/rpc/{function}, each changing the same rows as the REST side.
package localbackend

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val AGUARDANDO = setOf("AGUARDANDO", "BUSCANDO", "PROXIMO_EMBARQUE")
private val ENCERRADA = setOf("VIAGEM_CONCLUIDA_PASSAGEIRO", "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO", "MOTORISTA_AVALIOU_PASSAGEIRO", "VIAGEM_CANCELADA")

/** Each function takes the JSON parameters and returns its result, or null for a void function. */
private val FUNCTIONS: Map<String, LocalBackend.(JsonObject) -> JsonElement?> = mapOf(
    // Inserts the ride from the p_ fields (all seats free) and debits p_taxa from the driver's saldo
    "criar_corrida_com_debito" to { p ->
        val ride = p.filterKeys { it != "p_taxa" }.mapKeys { it.key.removePrefix("p_") } +
            mapOf("vagas_totais" to (p["p_vagas"] ?: JsonNull), "vagas_ocupadas" to JsonPrimitive(0))
        add("motoristas", p.str("p_motorista_id") ?: "", "saldo", -(p.num("p_taxa") ?: 0.0))
        insert("corridas", JsonObject(ride))["id"]
    },
    // New total seats (free = total - taken) or new free seats (taken = total - free)
    "ajustar_vagas_lotacao" to { p ->
        updateEach("corridas", { it.str("id") == p.str("p_corrida_id") }) { r ->
            val total = p.num("p_novas_vagas_totais") ?: r.num("vagas_totais") ?: 0.0
            val livres = p.num("p_novas_vagas_livres")
            val seats = if (livres != null) seats(total, total - livres) else seats(total, r.num("vagas_ocupadas") ?: 0.0)
            JsonObject(r + seats)
        }
        null
    },
    // The waiting passenger is on board
    "confirmar_embarque_lotacao" to { p ->
        update("reservas", { it.str("id") == p.str("p_passageiro_id") && (it.str("status_embarque") ?: "AGUARDANDO") in AGUARDANDO },
            buildJsonObject { put("status_embarque", "EMBARCADO") })
        null
    },
    // Ends the passenger's trip and frees the reserved seats of the ride
    "finalizar_reserva_lotacao" to { p ->
        val corridaId = p.str("p_corrida_id")
        val ended = update("reservas", { it.str("id") == p.str("p_reserva_id") && it.str("corrida_id") == corridaId && it.str("status_embarque") !in ENCERRADA },
            buildJsonObject { put("status_embarque", "VIAGEM_CONCLUIDA_PASSAGEIRO") })
        val freed = ended.sumOf { it.num("vagas_reservadas") ?: 1.0 }
        if (freed > 0) updateEach("corridas", { it.str("id") == corridaId }) { r ->
            val total = r.num("vagas_totais") ?: 0.0
            JsonObject(r + seats(total, (r.num("vagas_ocupadas") ?: 0.0) - freed))
        }
        null
    },
    // Adds the ride's value to today's earnings (starting again on a new day)
    "finalizar_estatisticas_motorista" to { p ->
        val hoje = p.str("p_data_hoje")
        updateEach("motoristas", { it.str("id") == p.str("p_motorista_id") }) { r ->
            val antes = if (r.str("data_ganhos_hoje") == hoje) r.num("ganhos_hoje") ?: 0.0 else 0.0
            JsonObject(r + buildJsonObject {
                put("ganhos_hoje", antes + (p.num("p_valor_ganhado") ?: 0.0))
                put("data_ganhos_hoje", hoje)
            })
        }
        null
    },
    "registrar_avaliacao" to { p ->
        insert("avaliacoes", JsonObject(p.mapKeys { it.key.removePrefix("p_") }))
        null
    },
    "increment_driver_balance" to { p ->
        add("motoristas", p.str("driver_id") ?: "", "saldo", p.num("amount") ?: 0.0)
        null
    },
)

private fun seats(total: Double, taken: Double) = buildJsonObject {
    val ocupadas = taken.coerceIn(0.0, total).toInt()
    put("vagas_totais", total.toInt())
    put("vagas_ocupadas", ocupadas)
    put("vagas", total.toInt() - ocupadas)
}

internal fun Route.rpc(b: LocalBackend) = post("/rest/v1/rpc/{function}") {
    val name = call.parameters["function"]!!
    val function = FUNCTIONS[name]?.takeIf { name !in b.droppedFunctions } ?: return@post call.respondJson(buildJsonObject {
        put("code", "PGRST202")
        put("message", "Could not find the function public.$name")
    }, HttpStatusCode.NotFound)
    val params = call.jsonObjectBody()
    val result = synchronized(b.lock) { b.function(params) }
    if (result == null) call.respond(HttpStatusCode.NoContent) else call.respondJson(result)
}
