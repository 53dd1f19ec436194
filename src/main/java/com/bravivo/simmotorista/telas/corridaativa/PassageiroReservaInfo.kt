/*
 * Holds one passenger's seat reservation decoded from serialized data, mapping snake_case keys to
 * fields and using defaults for missing keys. The two getters choose which pickup coordinates to
 * use, preferring the boarding point over the origin point.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PassageiroReservaInfo(
    @SerialName("id") val passageiroId: String = "",
    var nome: String = "Passageiro",
    @SerialName("vagas_reservadas") val vagasReservadas: Int = 1,
    @SerialName("valor_total") val valorTotalReserva: Double = 0.0,
    @SerialName("foto_url") var fotoUrl: String? = null,
    @SerialName("lat_embarque") var latEmbarque: Double? = null,
    @SerialName("lng_embarque") var lngEmbarque: Double? = null,
    @SerialName("origem_lat") var origemLat: Double? = null,
    @SerialName("origem_lng") var origemLng: Double? = null,
    @SerialName("status_embarque") var statusEmbarque: String = "AGUARDANDO",
    var distanciaMotorista: Float? = null
) {
    // Lógica de prioridade: usa Embarque se não for 0.0, senão Origem
    fun getLatFinal(): Double? = if (latEmbarque != null && latEmbarque != 0.0) latEmbarque else if (origemLat != null && origemLat != 0.0) origemLat else null
    /**
     * With lngEmbarque 0.0 and origemLng -46.6 this gives -46.6, and if both are null or 0.0 it
     * gives null. Latitude and longitude are chosen separately, so one pair can mix boarding and
     * origin values.
     */
    fun getLngFinal(): Double? = if (lngEmbarque != null && lngEmbarque != 0.0) lngEmbarque else if (origemLng != null && origemLng != 0.0) origemLng else null
}
