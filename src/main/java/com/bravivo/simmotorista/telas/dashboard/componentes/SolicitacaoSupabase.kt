/*
 * Holds one request record as a serializable value, carrying passenger, route, vehicle and driver
 * fields whose serialized keys are the snake_case property names themselves.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when it is absent; any other missing key takes its
 * default, and absent coordinates read as 0.0 rather than null.
 */
@Serializable
data class SolicitacaoSupabase(
    val id: String,
    val passageiro_id: String? = null,
    val passageiro_nome: String? = null,

    // --- CAMPOS DE TEXTO ---
    val origem: String? = null,
    val destino: String? = null,

    // --- CAMPOS DE COORDENADAS ---
    val origem_lat: Double = 0.0,
    val origem_lng: Double = 0.0,
    val destino_lat: Double = 0.0,
    val destino_lng: Double = 0.0,

    val vagas: Int = 1,
    val tipo_veiculo: String? = null,
    val status: String? = null,
    val valor_final: Double? = null,
    val motorista_id:   String? = null,

    val motorista_nome: String? = null,

    val motorista_lat:     Double? = null,
    val motorista_lng:     Double? = null,

    val motorista_bearing: Float? = null,

    val placa_veiculo:  String? = null,
    val marca_veiculo:  String? = null,
    val modelo_veiculo: String? = null,

    val embarque_longe: Boolean? = false,
    val desembarque_longe: Boolean? = false,

    val instrucoes_entrega: String? = null,
    val created_at: String? = null
)
