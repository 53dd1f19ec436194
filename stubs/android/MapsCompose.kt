// Stand-in for maps-compose (com.google.maps.android.compose): GoogleMap draws a plain solid area,
// composes its content and reports a tap as the camera target; markers and polylines draw nothing.
package com.google.maps.android.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Cap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions

enum class MapType { NORMAL }

data class MapProperties(
    val isBuildingEnabled: Boolean = false,
    val isMyLocationEnabled: Boolean = false,
    val isTrafficEnabled: Boolean = false,
    val mapStyleOptions: MapStyleOptions? = null,
    val mapType: MapType = MapType.NORMAL
)

data class MapUiSettings(
    val compassEnabled: Boolean = true,
    val mapToolbarEnabled: Boolean = true,
    val myLocationButtonEnabled: Boolean = true,
    val rotationGesturesEnabled: Boolean = true,
    val scrollGesturesEnabled: Boolean = true,
    val tiltGesturesEnabled: Boolean = true,
    val zoomControlsEnabled: Boolean = true,
    val zoomGesturesEnabled: Boolean = true
)

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)) {
    var position by mutableStateOf(position)
}

@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit = {}): CameraPositionState =
    remember { CameraPositionState().apply(init) }

class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    var position by mutableStateOf(position)
}

@Composable
fun rememberMarkerState(position: LatLng = LatLng(0.0, 0.0)): MarkerState = remember { MarkerState(position) }

/** A plain area the size of the modifier; a tap reports the camera target to onMapClick. */
@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    onMapClick: ((LatLng) -> Unit)? = null,
    content: @Composable () -> Unit = {}
) {
    // A tap hands onMapClick the camera target, not the tapped point that maps-compose reports.
    val tap = if (onMapClick == null) Modifier
    else Modifier.clickable(remember { MutableInteractionSource() }, indication = null) {
        onMapClick(cameraPositionState.position.target)
    }
    // A fixed colour stands in for map tiles, and properties and uiSettings go unused, unlike in
    // maps-compose.
    Box(modifier.background(Color(0xFFE8E4DC)).then(tap)) {
        content()
    }
}

/**
 * This draws nothing, while in maps-compose a Marker shows on the map.
 */
@Composable
fun Marker(state: MarkerState = rememberMarkerState(), title: String? = null, icon: BitmapDescriptor? = null) {
}

@Composable
fun MarkerComposable(
    state: MarkerState = rememberMarkerState(),
    title: String? = null,
    zIndex: Float = 0f,
    anchor: Offset = Offset(0.5f, 1f),
    content: @Composable () -> Unit
) {
}

/**
 * This draws nothing, while maps-compose draws the line on the map.
 */
@Composable
fun Polyline(
    points: List<LatLng>,
    color: Color = Color.Black,
    startCap: Cap? = null,
    endCap: Cap? = null,
    jointType: Int = 0,
    width: Float = 10f
) {
}
