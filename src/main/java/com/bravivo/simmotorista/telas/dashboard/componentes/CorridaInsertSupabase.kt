/*
 * Holds one ride record (origin, destination, driver, vehicle, seats, price and departure) as a
 * serializable value whose snake_case property names become the JSON keys.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.Serializable

/**
 * Under kotlinx Json's default settings, properties still equal to their default values are not
 * encoded, so they are left out of the JSON.
 */
@Serializable
data class CorridaInsertSupabase(
    val origem: String,
    val origem_lat: Double,
    val origem_lng: Double,
    val destino: String,
    val destino_lat: Double,
    val destino_lng: Double,
    val motorista_id: String,
    val motorista_nome: String,
    val placa_veiculo: String,
    val marca_veiculo: String,
    val modelo_veiculo: String,
    val vagas: Int,
    val vagas_totais: Int,
    val vagas_ocupadas: Int = 0,
    val valor_total: Double,
    val status: String,
    val partida_imediata: Boolean,
    val horario_partida: String,
    val aceita_novos_passageiros: Boolean,
    val rota_polyline: String? = null,
    val motorista_lat: Double = 0.0,
    val motorista_lng: Double = 0.0
)
