// Part of the local stand-in for the Supabase servers (and the payment, IBGE localities and OSRM route
// services) used in runs and tests: one HTTP and WebSocket server on localhost that keeps the tables and files
// in memory.
package localbackend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

class LocalBackend(val port: Int = 54321) {
    internal val lock = Any()
    private val tables = HashMap<String, MutableList<JsonObject>>()
    private val lastIntId = HashMap<String, Int>()
    private val files = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    internal val realtime = Realtime()
    private var server: EmbeddedServer<*, *>? = null

    /** Billing: card payments are refused unless a test sets this. */
    @Volatile var approvePayments: Boolean = false

    /** Database functions a test has dropped: calls to them fail as calls to a missing function do. */
    val droppedFunctions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Tables a test has dropped: requests to them fail as requests to a missing table do. */
    val droppedTables: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun start(): LocalBackend {
        server = embeddedServer(CIO, port = port, host = "localhost") {
            install(WebSockets)
            routing {
                postgrest(this@LocalBackend)
                rpc(this@LocalBackend)
                storage(this@LocalBackend)
                realtime(realtime)
                billing(this@LocalBackend)
                ibge()
                osrm()
            }
        }.start(wait = false)
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    fun rows(table: String): List<JsonObject> = synchronized(lock) { tables[table]?.toList() ?: emptyList() }

    /** Adds a row with the defaults the database would give (id, created_at) and tells Realtime. */
    fun insert(table: String, row: JsonObject): JsonObject = synchronized(lock) {
        val full = row.toMutableMap()
        if (full["id"] == null || full["id"] == JsonNull) {
            full["id"] = if (table in INT_ID_TABLES) {
                val next = maxOf(lastIntId[table] ?: 0, rows(table).maxOfOrNull { it.num("id")?.toInt() ?: 0 } ?: 0) + 1
                lastIntId[table] = next
                JsonPrimitive(next)
            } else JsonPrimitive(UUID.randomUUID().toString())
        }
        if (full["created_at"] == null || full["created_at"] == JsonNull) full["created_at"] = JsonPrimitive(now())
        val saved = JsonObject(full)
        tables.getOrPut(table) { mutableListOf() } += saved
        realtime.changed(table, "INSERT", saved, null)
        saved
    }

    fun update(table: String, where: (JsonObject) -> Boolean, patch: JsonObject): List<JsonObject> =
        updateEach(table, where) { JsonObject(it + patch) }

    /** Replaces each matching row by [change] of it, under one lock, so read-modify-write is atomic. */
    internal fun updateEach(table: String, where: (JsonObject) -> Boolean, change: (JsonObject) -> JsonObject): List<JsonObject> =
        synchronized(lock) {
            val rows = tables[table] ?: return emptyList()
            rows.indices.filter { where(rows[it]) }.map { i ->
                val old = rows[i]
                rows[i] = change(old)
                realtime.changed(table, "UPDATE", rows[i], old)
                rows[i]
            }
        }

    fun delete(table: String, where: (JsonObject) -> Boolean): List<JsonObject> = synchronized(lock) {
        val rows = tables[table] ?: return emptyList()
        val gone = rows.filter(where)
        rows.removeAll(gone)
        gone.forEach { realtime.changed(table, "DELETE", null, it) }
        gone
    }

    /** Adds [amount] to a numeric column of the row with this id. */
    internal fun add(table: String, id: String, column: String, amount: Double) =
        updateEach(table, { it.str("id") == id }) { JsonObject(it + (column to JsonPrimitive((it.num(column) ?: 0.0) + amount))) }

    fun file(bucket: String, path: String): ByteArray? = files["$bucket/$path"]?.first

    internal fun fileWithType(key: String) = files[key]
    internal fun putFile(key: String, bytes: ByteArray, type: String) { files[key] = bytes to type }
    internal fun removeFile(key: String) = files.remove(key) != null

    companion object {
        /** Tables whose model has an Int id (a serial column). */
        val INT_ID_TABLES = setOf("recargas", "noticias")
    }
}

internal fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).toString()

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

internal suspend fun ApplicationCall.jsonBody(): JsonElement = Json.parseToJsonElement(receiveText().ifBlank { "{}" })
internal suspend fun ApplicationCall.jsonObjectBody(): JsonObject = jsonBody().jsonObject

internal suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

/** Runs the stand-in alone: port from the first argument, or 54321. */
fun main(args: Array<String>) {
    val backend = LocalBackend(args.getOrNull(0)?.toInt() ?: 54321).start()
    println("Local backend on http://localhost:${backend.port}")
    Thread.currentThread().join()
}
