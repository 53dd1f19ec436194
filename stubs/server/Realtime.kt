// Part of the local stand-in for the Supabase servers used in runs and tests: Realtime at
// /realtime/v1/websocket (the Phoenix channel messages realtime-kt 3.6.0 sends and expects:
// join with postgres_changes, heartbeat, leave, broadcast) and the REST broadcast endpoint.
package localbackend

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class Realtime {
    /** One postgres_changes entry of a join, with the id the server gave it. */
    private class Sub(val id: Int, val config: JsonObject) {
        val filter: Cond? = config.str("filter")?.let { columnCond(it.substringBefore('='), it.substringAfter('=')) }

        fun matches(table: String, type: String, row: JsonObject) =
            config.str("schema").let { it == "public" || it == "*" } &&
                config.str("table").let { it == null || it == "*" || it == table } &&
                config.str("event").let { it == "*" || it == type } &&
                filter?.invoke(row) != false
    }

    private class Joined(val subs: List<Sub>, val self: Boolean, val ack: Boolean)

    private class Conn {
        val out = Channel<String>(Channel.UNLIMITED)
        val topics = ConcurrentHashMap<String, Joined>()
    }

    private val conns = ConcurrentHashMap.newKeySet<Conn>()
    private val nextId = AtomicInteger(1)

    /** Sends a row change to every joined channel with a matching postgres_changes entry. */
    fun changed(table: String, type: String, record: JsonObject?, old: JsonObject?) {
        val row = record ?: old!!
        val data = buildJsonObject {
            put("schema", "public")
            put("table", table)
            put("commit_timestamp", Instant.now().toString())
            put("type", type)
            put("record", record ?: JsonObject(emptyMap()))
            put("old_record", old ?: JsonObject(emptyMap()))
            putJsonArray("columns") {
                row.forEach { (name, v) -> add(buildJsonObject { put("name", name); put("type", columnType(v)) }) }
            }
            put("errors", JsonNull)
        }
        for (conn in conns) for ((topic, joined) in conn.topics) {
            val ids = joined.subs.filter { it.matches(table, type, row) }.map { it.id }
            if (ids.isNotEmpty()) conn.send(topic, "postgres_changes", buildJsonObject {
                put("ids", buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } })
                put("data", data)
            })
        }
    }

    /** A broadcast to the members of [topic]; the sender gets it only with self=true. */
    private fun broadcast(topic: String, payload: JsonObject, from: Conn?) {
        for (conn in conns) {
            val joined = conn.topics[topic] ?: continue
            if (conn !== from || joined.self) conn.send(topic, "broadcast", payload)
        }
    }

    fun Route.routes() {
        webSocket("/realtime/v1/websocket") {
            val conn = Conn()
            conns += conn
            val writer = launch { for (text in conn.out) send(Frame.Text(text)) }
            try {
                for (frame in incoming) if (frame is Frame.Text) receive(conn, Json.parseToJsonElement(frame.readText()).jsonObject)
            } finally {
                conns -= conn
                writer.cancel()
            }
        }
        // A channel the client has not joined broadcasts over HTTP: {"messages":[{topic, event, payload}]}
        post("/realtime/v1/api/broadcast") {
            call.jsonObjectBody()["messages"]!!.jsonArray.map { it.jsonObject }.forEach { m ->
                broadcast("realtime:" + m.str("topic"), buildJsonObject {
                    put("type", "broadcast")
                    put("event", m["event"]!!)
                    put("payload", m["payload"]!!)
                }, null)
            }
            call.respond(HttpStatusCode.Accepted)
        }
    }

    private fun receive(conn: Conn, m: JsonObject) {
        val topic = m.str("topic")!!
        val ref = m["ref"]?.jsonPrimitive?.contentOrNull
        val payload = m["payload"] as? JsonObject ?: JsonObject(emptyMap())
        // Only heartbeat, phx_join, phx_leave and broadcast are handled. Presence and access_token
        // messages, which the real server acts on, are dropped here without any reply.
        when (m.str("event")) {
            "heartbeat" -> conn.reply(topic, ref, JsonObject(emptyMap()))
            "phx_join" -> {
                val config = payload["config"]?.jsonObject ?: JsonObject(emptyMap())
                val subs = config["postgres_changes"]?.jsonArray.orEmpty().map { Sub(nextId.getAndIncrement(), it.jsonObject) }
                val bc = config["broadcast"] as? JsonObject
                // Every join is accepted with status ok, without checking any access token or
                // row-level security. The real server can answer a join with an error.
                conn.topics[topic] = Joined(subs, bc?.get("self")?.jsonPrimitive?.booleanOrNull == true, bc?.get("ack")?.jsonPrimitive?.booleanOrNull == true)
                // the client keeps only the callbacks whose filter comes back here with an id
                conn.reply(topic, ref, buildJsonObject {
                    putJsonArray("postgres_changes") { subs.forEach { add(JsonObject(it.config + ("id" to JsonPrimitive(it.id)))) } }
                })
            }
            "phx_leave" -> {
                conn.topics.remove(topic)
                conn.reply(topic, ref, JsonObject(emptyMap()))
            }
            "broadcast" -> {
                broadcast(topic, payload, conn)
                if (conn.topics[topic]?.ack == true) conn.reply(topic, ref, JsonObject(emptyMap()))
            }
        }
    }

    private fun Conn.send(topic: String, event: String, payload: JsonObject, ref: String? = null) {
        out.trySend(buildJsonObject {
            put("topic", topic)
            put("event", event)
            put("payload", payload)
            put("ref", ref)
        }.toString())
    }

    private fun Conn.reply(topic: String, ref: String?, response: JsonObject) =
        send(topic, "phx_reply", buildJsonObject { put("status", "ok"); put("response", response) }, ref)

    /**
     * Guesses each column's type from its JSON value (objects and arrays as jsonb, strings and
     * nulls as text, booleans as bool, other numbers as numeric). The real Realtime server instead
     * reports the Postgres types declared for the table, such as int8, uuid or timestamptz.
     */
    private fun columnType(v: JsonElement) = when {
        v !is JsonPrimitive -> "jsonb"
        v.isString -> "text"
        v.booleanOrNull != null -> "bool"
        v is JsonNull -> "text"
        else -> "numeric"
    }
}

internal fun Route.realtime(r: Realtime) = with(r) { routes() }
