// Part of the local stand-in for the Supabase servers used in runs and tests: Storage objects at
// /storage/v1/object (upload with upsert, delete, public read), kept in memory.
package localbackend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun Route.storage(b: LocalBackend) = route("/storage/v1/object") {
    get("/public/{bucket}/{path...}") {
        // Any bucket is served here. Supabase Storage serves this path only for buckets marked
        // public.
        val (bytes, type) = b.fileWithType(call.key) ?: return@get call.storageError(404, "not_found", "Object not found")
        call.respondBytes(bytes, ContentType.parse(type))
    }
    // upload (POST) replaces an object only with x-upsert; update (PUT) replaces
    post("/{bucket}/{path...}") { call.upload(b, call.request.header("x-upsert") == "true") }
    put("/{bucket}/{path...}") { call.upload(b, true) }
    delete("/{bucket}/{path...}") {
        if (!b.removeFile(call.key)) return@delete call.storageError(404, "not_found", "Object not found")
        call.respondJson(buildJsonObject { put("message", "Successfully deleted") })
    }
    // bulk delete: {"prefixes": [paths]}
    delete("/{bucket}") {
        val bucket = call.parameters["bucket"]!!
        val paths = call.jsonObjectBody()["prefixes"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        call.respondJson(JsonArray(paths.filter { b.removeFile("$bucket/$it") }.map { buildJsonObject { put("bucket_id", bucket); put("name", it) } }))
    }
}

private suspend fun ApplicationCall.upload(b: LocalBackend, replace: Boolean) {
    if (!replace && b.fileWithType(key) != null) return storageError(409, "Duplicate", "The resource already exists")
    b.putFile(key, receive<ByteArray>(), request.contentType().toString())
    respondJson(buildJsonObject { put("Key", key); put("Id", UUID.randomUUID().toString()) })
}

private val ApplicationCall.key get() = parameters["bucket"] + "/" + parameters.getAll("path")!!.joinToString("/")

/** Storage answers its errors with 400 and the real status inside. */
private suspend fun ApplicationCall.storageError(status: Int, error: String, message: String) =
    respondJson(buildJsonObject { put("statusCode", status); put("error", error); put("message", message) }, HttpStatusCode.BadRequest)
