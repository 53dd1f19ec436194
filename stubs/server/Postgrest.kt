// Part of the local stand-in for the Supabase servers used in runs and tests: the PostgREST subset
// at /rest/v1/{table} that the app sends (select with filters, insert, upsert, update, delete).
package localbackend

import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal typealias Cond = (JsonObject) -> Boolean

private val NOT_FILTERS = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

internal fun Route.postgrest(b: LocalBackend) = route("/rest/v1/{table}") {
    get {
        if (call.dropped(b)) return@get
        val p = call.request.queryParameters
        var rows = b.rows(call.table).filter(filters(p))
        p["order"]?.let { rows = rows.sortedWith(order(it)) }
        rows = rows.drop(p["offset"]?.toInt() ?: 0)
        p["limit"]?.let { rows = rows.take(it.toInt()) }
        call.respondJson(JsonArray(rows.map { project(it, p["select"]) }))
    }
    post {
        if (call.dropped(b)) return@post
        val body = call.jsonBody()
        val rows = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
        val prefer = call.prefer()
        // Upserts match on id unless on_conflict is given, whereas PostgREST uses the table's
        // primary key, which need not be a column named id.
        val keys = call.request.queryParameters["on_conflict"]?.split(",") ?: listOf("id")
        val saved = synchronized(b.lock) {
            rows.mapNotNull { row ->
                val existing = if ("resolution=merge-duplicates" in prefer || "resolution=ignore-duplicates" in prefer)
                    b.rows(call.table).firstOrNull { old -> keys.all { row[it] != null && row[it] != JsonNull && same(old[it], row[it]) } }
                else null
                when {
                    existing == null -> b.insert(call.table, row)
                    "resolution=ignore-duplicates" in prefer -> null
                    else -> b.update(call.table, { it === existing }, row).first()
                }
            }
        }
        call.answer(saved, prefer, HttpStatusCode.Created)
    }
    patch {
        if (call.dropped(b)) return@patch
        val patch = call.jsonObjectBody()
        call.answer(b.update(call.table, filters(call.request.queryParameters), patch), call.prefer(), HttpStatusCode.OK)
    }
    delete {
        if (call.dropped(b)) return@delete
        call.answer(b.delete(call.table, filters(call.request.queryParameters)), call.prefer(), HttpStatusCode.OK)
    }
}

private val ApplicationCall.table get() = parameters["table"]!!

/** A dropped table answers as PostgREST does for a table missing from its schema cache. */
private suspend fun ApplicationCall.dropped(b: LocalBackend): Boolean {
    if (table !in b.droppedTables) return false
    respondJson(buildJsonObject {
        put("code", "PGRST205")
        put("message", "Could not find the table 'public.$table' in the schema cache")
    }, HttpStatusCode.NotFound)
    return true
}

private fun ApplicationCall.prefer() = request.headers.getAll("Prefer").orEmpty().flatMap { it.split(",") }.map { it.trim() }

private suspend fun ApplicationCall.answer(rows: List<JsonObject>, prefer: List<String>, status: HttpStatusCode) =
    if ("return=representation" in prefer) respondJson(JsonArray(rows.map { project(it, request.queryParameters["select"]) }), status)
    else respond(if (status == HttpStatusCode.OK) HttpStatusCode.NoContent else status)

/** The columns named in `select`, or the whole row for `*`. */
private fun project(row: JsonObject, select: String?): JsonObject {
    val cols = select?.let { splitTop(it).map(String::trim) } ?: return row
    // Only plain column names are kept, so PostgREST's aliases, casts, JSON paths and embedded
    // resources in select match no key here and drop out of the row.
    return if ("*" in cols) row else JsonObject(row.filterKeys { it in cols })
}

/** `col.asc.nullslast,col2.desc...` */
private fun order(spec: String): Comparator<JsonObject> = splitTop(spec).map { part ->
    val (col, dir) = part.split(".").let { it[0] to it.getOrElse(1) { "asc" } }
    val nullsFirst = part.endsWith("nullsfirst")
    Comparator<JsonObject> { a, b ->
        val x = a[col].orNull(); val y = b[col].orNull()
        when {
            x == null && y == null -> 0
            // Nulls sort last in either direction unless nullsfirst is given, whereas PostgREST
            // keeps PostgreSQL's default of nulls last for asc and nulls first for desc.
            x == null -> if (nullsFirst) -1 else 1
            y == null -> if (nullsFirst) 1 else -1
            else -> compare(x, y.content).let { if (dir == "desc") -it else it }
        }
    }
}.reduce { a, b -> a.then(b) }

/** All filters of the query string, ANDed. */
internal fun filters(p: Parameters): Cond {
    val conds = p.entries().filter { it.key !in NOT_FILTERS }.flatMap { (key, values) ->
        values.map { if (key in setOf("or", "and", "not.or", "not.and")) item(key + it) else columnCond(key, it) }
    }
    return { row -> conds.all { it(row) } }
}

/** One item of a logical expression: `col.op.value`, `col.not.op.value`, `and(...)`, `or(...)`, `not.or(...)`. */
private fun item(s: String): Cond {
    for (op in listOf("and", "or", "not.and", "not.or")) if (s.startsWith("$op(") && s.endsWith(")")) {
        val parts = splitTop(s.substring(op.length + 1, s.length - 1)).map { item(it) }
        val c: Cond = if (op.endsWith("or")) { r -> parts.any { it(r) } } else { r -> parts.all { it(r) } }
        return if (op.startsWith("not.")) { r -> !c(r) } else c
    }
    return columnCond(s.substringBefore('.'), s.substringAfter('.'))
}

/** `op.value` or `not.op.value` on one column. */
internal fun columnCond(col: String, expr: String): Cond {
    if (expr.startsWith("not.")) {
        val c = columnCond(col, expr.removePrefix("not."))
        return { !c(it) }
    }
    val op = expr.substringBefore('.')
    val raw = unquote(expr.substringAfter('.'))
    return { row -> test(row[col].orNull(), op, raw) }
}

private fun test(v: JsonPrimitive?, op: String, raw: String): Boolean = when (op) {
    "is" -> when (raw) {
        "null" -> v == null
        "true", "false" -> v?.booleanOrNull == raw.toBoolean()
        else -> false
    }
    "in" -> v != null && splitTop(raw.removePrefix("(").removeSuffix(")")).any { compare(v, unquote(it)) == 0 }
    else -> v != null && compare(v, raw).let {
        // Any other operator, such as like, ilike or cs, which PostgREST accepts, throws here and
        // so fails the request instead of filtering rows.
        when (op) {
            "eq" -> it == 0; "neq" -> it != 0
            "gt" -> it > 0; "gte" -> it >= 0
            "lt" -> it < 0; "lte" -> it <= 0
            else -> throw IllegalArgumentException("operator $op")
        }
    }
}

private fun JsonElement?.orNull(): JsonPrimitive? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }

/** Numbers compare as numbers; timestamps with 'T' or ' ' compare alike; anything else as text. */
private fun compare(v: JsonPrimitive, raw: String): Int {
    val a = if (v.isString) null else v.doubleOrNull
    val b = raw.toDoubleOrNull()
    if (a != null && b != null) return a.compareTo(b)
    return stamp(v.content).compareTo(stamp(raw))
}

private fun stamp(s: String) = if (s.matches(Regex("\\d{4}-\\d{2}-\\d{2}T.*"))) s.replaceFirst('T', ' ') else s

internal fun same(a: JsonElement?, b: JsonElement?) = a.orNull()?.let { x -> b.orNull()?.let { compare(x, it.content) == 0 } } ?: false

/** Splits on commas outside parentheses and double quotes. */
private fun splitTop(s: String): List<String> {
    val out = mutableListOf<String>()
    var depth = 0; var quoted = false; var start = 0; var i = 0
    while (i < s.length) {
        when (s[i]) {
            '\\' -> i++
            '"' -> quoted = !quoted
            '(' -> if (!quoted) depth++
            ')' -> if (!quoted) depth--
            ',' -> if (!quoted && depth == 0) { out += s.substring(start, i); start = i + 1 }
        }
        i++
    }
    out += s.substring(start)
    return out
}

private fun unquote(s: String) =
    if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) s.substring(1, s.length - 1).replace("\\\"", "\"").replace("\\\\", "\\") else s
