// Stand-in for the Maps SDK model classes (com.google.android.gms.maps.model): plain values, as
// the maps-compose stand-in draws no real map.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float)

/** A marker icon; here only the hue of a default marker. */
class BitmapDescriptor internal constructor(val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_GREEN = 120f

    @JvmStatic
    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}

object JointType {
    const val ROUND = 2
}

/** How a polyline ends. */
open class Cap

class RoundCap : Cap()

class MapStyleOptions(val json: String)
