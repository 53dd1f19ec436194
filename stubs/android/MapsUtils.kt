// Stand-in for the Maps utility library (com.google.maps.android): PolyUtil.decode, which decodes
// the encoded-polyline format (as OSRM and Google return routes).
package com.google.maps.android

import com.google.android.gms.maps.model.LatLng

object PolyUtil {
    /** Decodes an encoded polyline into its points (five decimal places). Like the Java library,
     *  it takes a nullable String and throws on null. */
    @JvmStatic
    fun decode(encodedPath: String?): List<LatLng> {
        encodedPath!!
        val points = ArrayList<LatLng>()
        var index = 0
        var lat = 0
        var lng = 0
        // Each value is a zig-zag signed delta from the previous one, sent in 5-bit chunks, low
        // chunk first, each char being chunk + 63 with 0x20 set while more chunks follow.
        fun next(): Int {
            var result = 0
            var shift = 0
            var b: Int
            do {
                b = encodedPath[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        while (index < encodedPath.length) {
            lat += next()
            lng += next()
            points.add(LatLng(lat * 1e-5, lng * 1e-5))
        }
        return points
    }
}
