/*
 * Requests a route to the given destination, starting from the view model's current driver
 * location. On success it stores the route, estimated time and last destination before calling
 * onSucesso. Failures go to onErro.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.model.LatLng

/**
 * Clears isCalculandoRota on every outcome, success, error callback or thrown exception, so the
 * loading state cannot stay stuck.
 */
suspend fun DetalhesCorridaViewModel.buscarRotaEAtualizarEstado(
    fusedLocationClient: FusedLocationProviderClient,
    context: Context,
    destinoLat: Double?,
    destinoLng: Double?,
    onErro: (String) -> Unit,
    onSucesso: () -> Unit
) {
    try {
        buscarRotaParaMapaScreen(
            fusedLocationClient, context, destinoLat, destinoLng,
            motoristaLocalizacaoAtual,
            { rota, tempo ->
                this.rotaVisualizacaoMapaScreen = rota
                this.tempoEstimado = tempo
                // The destination is remembered only when both coordinates are present; if either
                // is null, null is stored.
                this.ultimoDestinoCalculado = if(destinoLat != null && destinoLng != null) LatLng(destinoLat, destinoLng) else null
                this.isCalculandoRota = false
                onSucesso()
            },
            { erro ->
                this.isCalculandoRota = false
                onErro(erro)
            }
        )
    } catch (e: Exception) {
        // A thrown exception with no message is reported with a fixed fallback text.
        isCalculandoRota = false
        onErro(e.message ?: "Erro na rota")
    }
}
