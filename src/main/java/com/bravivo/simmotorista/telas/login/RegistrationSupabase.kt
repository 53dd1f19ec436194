package com.bravivo.simmotorista.telas.login

import kotlinx.serialization.Serializable

/**
 * Linha da tabela motoristas gravada no cadastro e lida após o login; só id é obrigatório, então
 * uma linha sem as demais colunas (ex.: a de um gerente) ainda decodifica.
 */
@Serializable
data class RegistrationSupabase(
    val id: String,
    val nome: String? = null,
    val email: String? = null,
    val cpf: String? = null,
    val telefone: String? = null,
    val placa: String? = null,
    val marca: String? = null,
    val modelo: String? = null,
    val cor: String? = null,
    val ano_fabricacao: String? = null,
    val foto_url: String? = null,
    val cnh_frente_url: String? = null,
    val cnh_verso_url: String? = null,
    val doc_veiculo_url: String? = null,
    val foto_veiculo_url: String? = null,
    val referral_code: String? = null,
    val upline_id: String? = null,
    val cidade: String? = null,
    val estado: String? = null,
    val tipo_veiculo: String? = null,
    val data_cadastro: String? = null,
    val role: String? = null,
    val must_change_password: Boolean = false
)
