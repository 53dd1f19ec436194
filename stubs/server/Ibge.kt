// Part of the local stand-in for the web services used in runs and tests: the IBGE localities
// service (/api/v1/localidades), answering the states and the cities of a state from ibge.json.
package localbackend

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The data file, read from the project folder (the working folder of `mvn test` and of the standalone main). */
private val IBGE_FILE = File("stubs/server/ibge.json")

internal fun Route.ibge() {
    val estados = Json.parseToJsonElement(IBGE_FILE.readText()).jsonArray.map { it.jsonObject }

    get("/api/v1/localidades/estados") {
        call.respondJson(JsonArray(estados.map { JsonObject(it - "municipios") }))
    }
    // the UF is the sigla or the id of the state, as in the real service
    get("/api/v1/localidades/estados/{uf}/municipios") {
        val uf = call.parameters["uf"]!!
        val estado = estados.firstOrNull { it.str("sigla").equals(uf, ignoreCase = true) || it.str("id") == uf }
        call.respondJson(estado?.get("municipios") ?: JsonArray(emptyList()))
    }
}
