// Part of the local stand-in for the web services used in runs and tests: the OSRM route service
// (/route/v1/driving), answering the straight line between the two points as the route, with its
// great-circle distance and the time at a city speed of 30 km/h. It knows no streets.
package localbackend

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun Route.osrm() {
    // coordinates as OSRM takes them: lon,lat;lon,lat
    get("/route/v1/driving/{coords}") {
        val points = call.parameters["coords"]!!.split(";").map { p -> p.split(",").map { it.toDouble() }.let { it[1] to it[0] } }
        val metros = points.zipWithNext { a, b -> distanciaMetros(a, b) }.sum()
        // Has no waypoints or legs, which OSRM also returns.
        call.respondJson(buildJsonObject {
            put("code", "Ok")
            put("routes", JsonArray(listOf(buildJsonObject {
                // Always polyline of all points; the geometries option of the query is ignored.
                put("geometry", encodePolyline(points))
                put("distance", metros)
                put("duration", metros / (30_000.0 / 3600))
            })))
        })
    }
}

private fun distanciaMetros(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val (lat1, lon1) = Math.toRadians(a.first) to Math.toRadians(a.second)
    val (lat2, lon2) = Math.toRadians(b.first) to Math.toRadians(b.second)
    val h = sin((lat2 - lat1) / 2).let { it * it } + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).let { it * it }
    return 2 * 6_371_000.0 * asin(sqrt(h))
}

/** The encoded-polyline format (precision 5) that OSRM answers with geometries=polyline. */
private fun encodePolyline(points: List<Pair<Double, Double>>): String = buildString {
    var prevLat = 0L
    var prevLng = 0L
    for ((lat, lng) in points) {
        val la = (lat * 1e5).roundToLong()
        val ln = (lng * 1e5).roundToLong()
        for (delta in listOf(la - prevLat, ln - prevLng)) {
            var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (v >= 0x20) {
                append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
                v = v shr 5
            }
            append((v + 63).toInt().toChar())
        }
        prevLat = la
        prevLng = ln
    }
}
