package com.bravivo.simmotorista.telas.dashboard

import kotlinx.serialization.Serializable

/**
 * Linha da tabela motoristas. Colunas ausentes caem nos padrões; só id é obrigatório.
 */
@Serializable
data class MotoristaSupabase(
    val id: String,
    val nome: String? = null,
    // Veículo ativo
    val placa: String? = null,
    val marca: String? = null,
    val modelo: String? = null,
    val tipo_veiculo: String? = null,
    val veiculo: String? = null,
    val online: Boolean = false,
    val raio_trabalho: Int? = null,
    val avaliacao_media: Double? = null,
    val saldo: Double = 0.0,
    val ganhos_hoje: Double = 0.0,
    val data_ganhos_hoje: String? = null,
    val status_motorista: String? = null,
    val status_gerente: String? = null,
    val cidade_id: String? = null,
    val upline_id: String? = null,
    val created_at: String? = null
)
