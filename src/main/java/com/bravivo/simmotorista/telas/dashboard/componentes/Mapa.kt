/*
 * Draws the dashboard's Google map with an optional blue route, a driver marker that glides
 * between location fixes, a green destination pin and small round passenger pins. The caller owns
 * the camera state and receives map taps through onMapClick, so this composable only turns its
 * parameters into map layers. The driver's latitude and longitude are animated separately and then
 * joined into one LatLng. A LaunchedEffect pushes that LatLng into a remembered marker state.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline

/**
 * Suppresses the location-permission lint check for the map calls, while the built-in my-location
 * layer stays off whatever hasLocationPermission says.
 */
@SuppressLint("MissingPermission")
@Composable
fun MapaScreen(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState, // Recebido do Pai
    hasLocationPermission: Boolean,
    rotaParaPassageiro: List<LatLng>? = null,
    motoristaLocalizacao: LatLng? = null,
    motoristaPhotoUrl: String? = null,
    motoristaLabel: String = "Você",
    passageiros: List<Triple<LatLng, String, String>>? = null,
    destino: LatLng? = null,
    onMapClick: ((LatLng) -> Unit)? = null,
    faseNavegacao: String = "NENHUMA"
) {
    // Remembered with no keys, so one settings object is kept for the life of the composition.
    // Zoom buttons, toolbar and my-location button are hidden, and the compass stays on.
    val mapUiSettings = remember {
        MapUiSettings(
            zoomControlsEnabled = false,
            mapToolbarEnabled = false,
            myLocationButtonEnabled = false,
            compassEnabled = true,
        )
    }

    // Rebuilt whenever the permission flag or the driver location changes, but every rebuild has
    // the same content: traffic layer on and a normal map type.
    val mapProperties = remember(hasLocationPermission, motoristaLocalizacao) {
                    MapProperties(
                        isMyLocationEnabled = false, // Desligado para usar o custom
                        isTrafficEnabled = true,
                        mapType = MapType.NORMAL
                    )
    }
                    
    val context = LocalContext.current

    // Renderização
    GoogleMap(
        modifier = modifier.fillMaxSize(),
        cameraPositionState = cameraPositionState, // Usa o estado passado
        properties = mapProperties,
        uiSettings = mapUiSettings,
        onMapClick = onMapClick
    ) {
        // Rota (Motorista -> Passageiro)
        rotaParaPassageiro?.let { rota ->
            Polyline(
                points = rota,
                color = Color(0xFF2196F3),
                startCap = RoundCap(),
                endCap = RoundCap(),
                jointType = JointType.ROUND,
                width = 15f
            )
        }

        // --- MARCADOR DO MOTORISTA (ANIMADO) ---
        // Interpolar posição para animação suave
        val targetLat = motoristaLocalizacao?.latitude?.toFloat() ?: 0f
        // A null location maps to 0f. The animations are keyed on whether there is a location, so
        // the first fix starts them at the driver instead of moving the marker in from 0,0.
        // Converting to Float keeps about 7 significant digits, so positions are rounded to
        // roughly a metre before animating.
        val targetLng = motoristaLocalizacao?.longitude?.toFloat() ?: 0f
        
        // Each later target change tweens linearly over 1000 ms. For example, a latitude going
        // from -23.5500 to -23.5510 reads -23.5505 at 500 ms. A new fix arriving mid-tween
        // retargets from the current value rather than jumping.
        val animatedLat by androidx.compose.runtime.key(motoristaLocalizacao == null) { androidx.compose.animation.core.animateFloatAsState(
            targetValue = targetLat,
            animationSpec = androidx.compose.animation.core.tween(durationMillis = 1000, easing = androidx.compose.animation.core.LinearEasing), // Lerp de 1s
            label = "lat"
        ) }
        // Uses the same key and tween as the latitude, so both coordinates finish together and the
        // marker moves in a straight line in lat/lng space.
        val animatedLng by androidx.compose.runtime.key(motoristaLocalizacao == null) { androidx.compose.animation.core.animateFloatAsState(
            targetValue = targetLng,
            animationSpec = androidx.compose.animation.core.tween(durationMillis = 1000, easing = androidx.compose.animation.core.LinearEasing), // Lerp de 1s
            label = "lng"
        ) }

        // A new LatLng is made whenever either animated value changes, which is every frame of a
        // tween. With no location it holds 0,0, but it is only read inside the null check below.
        val cacheMotoristaPos = remember(animatedLat, animatedLng) {
            LatLng(animatedLat.toDouble(), animatedLng.toDouble())
        }

        if (motoristaLocalizacao != null) {
            // The position given here is only the initial value. Later moves come from the effect
            // below.
            val markerState = com.google.maps.android.compose.rememberMarkerState(position = cacheMotoristaPos)
            // Atualiza posição quando cacheMotoristaPos muda (suavizado)
            androidx.compose.runtime.LaunchedEffect(cacheMotoristaPos) {
                // Restarts on every new interpolated position and moves the existing marker
                // instead of creating a new one.
                markerState.position = cacheMotoristaPos
            }
            
            // The anchor at 0.5,0.5 puts the centre of the 80 dp circle on the driver's
            // coordinate. A zIndex of 100 draws it above the route and the other pins.
            MarkerComposable(
                state = markerState,
                title = motoristaLabel,
                zIndex = 100f, // Topo absoluto
                anchor = androidx.compose.ui.geometry.Offset(0.5f, 0.5f)
            ) {
                // Mini Mapa Circular
                Surface(
                    shape = CircleShape,
                    color = Color.White,
                    shadowElevation = 8.dp,
                    modifier = Modifier.size(80.dp) // Tamanho do pin
                ) {
                    // Gets no camera state and has every gesture turned off, so it cannot be
                    // panned, zoomed, rotated or tilted from inside the pin.
                    com.google.maps.android.compose.GoogleMap(
                        modifier = Modifier.fillMaxSize(),
                        properties = MapProperties(
                            mapType = MapType.NORMAL,
                            isBuildingEnabled = false,
                            mapStyleOptions = null
                        ),
                        uiSettings = MapUiSettings(
                            zoomControlsEnabled = false,
                            scrollGesturesEnabled = false,
                            zoomGesturesEnabled = false,
                            rotationGesturesEnabled = false,
                            tiltGesturesEnabled = false,
                            mapToolbarEnabled = false
                        )
                    )
                }
            }
        }

        // --- MARCADOR DO DESTINO FINAL (ON DEMAND) ---
        if (destino != null) {
            // Not remembered, so every recomposition makes a fresh state at the current destino
            // and the pin follows any change to it.
            val markerState = MarkerState(position = destino)
            Marker(
                state = markerState,
                title = "Destino Final",
                icon = BitmapDescriptorFactory.defaultMarker(
                    BitmapDescriptorFactory.HUE_GREEN
                )
            )
        }

        // --- MARCADORES DE PESSOAS ---
        if (passageiros != null && faseNavegacao != "NAVEGANDO_PARA_DESTINO_FINAL") {
            // Passenger pins show in every phase except "NAVEGANDO_PARA_DESTINO_FINAL", including
            // the default "NENHUMA". Each Triple gives the position in first and the status text
            // in second.
            passageiros.forEach { item ->
                val posicao = item.first
                val status = item.second
                // Draws a plain white 24 dp circle centred on the passenger. A status of
                // "aguardando" gives the title "Passageiro (aguardando)".
                MarkerComposable(
                    state = MarkerState(position = posicao),
                    title = "Passageiro ($status)",
                    anchor = androidx.compose.ui.geometry.Offset(0.5f, 0.5f) // Centro
                ) {
                    // Pin circular da pessoa
                    Surface(
                        shape = CircleShape,
                        color = Color.White,
                        shadowElevation = 4.dp,
                        modifier = Modifier.size(24.dp)
                    ) {}
                }
            }
        }
    }
}
