/*
 * Writes the driver's latest GPS position to Supabase, choosing the table by ride kind. Failures
 * are logged and swallowed, so the caller carries on.
 */
package com.bravivo.simmotorista.telas.corridaativa

import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.bravivo.simmotorista.network.SupabaseClient

import io.github.jan.supabase.postgrest.from

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Suspends during the network call. info.id must be the row id in whichever table
 * info.isSharedRide selects.
 */
internal suspend fun DetalhesCorridaViewModel.salvarLocalizacaoMotorista(info: CorridaUiInfo, newLoc: LatLng, bearing: Float) {
        try {
            // Shared rides keep the driver position on the ride itself, single rides on the request
            if (info.isSharedRide) {
                // An id that matches no row updates nothing and raises no error here.
                SupabaseClient.client.from("corridas").update(buildJsonObject {
                    put("motorista_lat", newLoc.latitude)
                    put("motorista_lng", newLoc.longitude)
                }) { filter { eq("id", info.id) } }
            } else {
                SupabaseClient.client.from("solicitacoes_corridas").update(buildJsonObject {
                    put("motorista_lat", newLoc.latitude)
                    put("motorista_lng", newLoc.longitude)
                    // Heading is stored only for single rides; the shared-ride branch writes
                    // coordinates alone.
                    put("motorista_bearing", bearing)
                }) { filter { eq("id", info.id) } }
            }
        } catch (e: Exception) { Log.e("ViewModel", "Erro banco GPS: ${e.message}") }
    }
