package com.bravivo.simmotorista.utils

import android.util.Log
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ReferralUtils {

    /**
     * Gera um código de indicação no formato SIM-BR-XXXXX (Parte final alfanumérica)
     */
    fun generateReferralCode(): String {
        // 26 letters plus 10 digits give 36 choices per position, so 36^5 = 60,466,176 possible
        // codes.
        val allowedChars = ('A'..'Z') + ('0'..'9')
        val randomString = (1..5)
            .map { allowedChars.random() }
            .joinToString("")
        return "SIM-BR-$randomString"
    }

    /**
     * Lógica de Split da taxa da plataforma
     * 10% da corrida vai pro sistema.
     * - Se não for Vaga de Honra: 70% dono, 15% gerente, 15% rede.
     * - Se for Vaga de Honra: 80% dono, 5% gerente, 15% rede.
     */
    fun calculateSplit(valorTotal: Double, isLegacy: Boolean): Map<String, Double> {
        // The three shares always add up to the whole fee. For a fare of 100 the fee is 10: owner
        // 8, manager 0.5 and network 1.5 for a legacy seat, or 7, 1.5 and 1.5 otherwise.
        val platformFee = valorTotal * 0.10 // 10% para a plataforma
        
        val ownerSplit: Double
        val managerSplit: Double
        val networkSplit = platformFee * 0.15 // Sempre garante 15% da taxa da plataforma para a rede de afiliados Sim

        if (isLegacy) {
            // Vaga de Honra: 80% dono, 5% gerente, 15% rede
            ownerSplit = platformFee * 0.80
            managerSplit = platformFee * 0.05
        } else {
            // Vaga Comum: 70% dono, 15% gerente, 15% rede
            ownerSplit = platformFee * 0.70
            managerSplit = platformFee * 0.15
        }

        return mapOf(
            "owner" to ownerSplit,
            "manager" to managerSplit,
            "network" to networkSplit
        )
    }

    /**
     * Processos de Comissão de Afiliado (Estratégia 50/30/20 sobre os 15% Network)
     * Nível 1: 50% da rede
     * Nível 2: 30% da rede
     * Nível 3: 20% da rede
     * Aplica regra de produtividade semanal.
     * Processa também a dedução da taxa da plataforma do motorista que fez a corrida.
     */
    suspend fun distributeCommissionsSupabase(motoristaQueFezACorridaId: String, valorTotalCorrida: Double, cidadeOrigemId: String? = null) {
        try {
            val client = com.bravivo.simmotorista.network.SupabaseClient.client
            
            // 1. Localiza o motorista
            val motorista = client.from("motoristas").select {
                filter { eq("id", motoristaQueFezACorridaId) }
            }.decodeList<com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase>().firstOrNull() ?: return
            
            // Determina a cidade real da corrida ou usa a cidade do motorista se não passado
            val cidadeCorridaId = if (!cidadeOrigemId.isNullOrBlank()) cidadeOrigemId else motorista.cidade_id
            
            // 2. Identifica se a corrida cai em "Vaga de Honra" baseada na data de nomeacao do gerente dessa cidade
            var isLegacy = false
            var gerenteId: String? = null
            
            if (!cidadeCorridaId.isNullOrBlank()) {
                val cidadeObj = client.from("cidades").select {
                    filter { eq("id", cidadeCorridaId) }
                }.decodeList<com.bravivo.simmotorista.network.CidadeSupabase>().firstOrNull()

                
                gerenteId = cidadeObj?.gerente_id
                
                // Validação de Legacy
                val dataNomeacaoStr = cidadeObj?.data_nomeacao
                val dataCadastroStr = motorista.created_at
                
                // The ride is legacy only when the driver signed up on a calendar day strictly
                // before the manager's appointment day. Only the first 10 characters (the date)
                // are compared, so signing up on the same day is not legacy. A string shorter than
                // 10 characters throws; the error is caught and the ride stays non-legacy.
                if (dataNomeacaoStr != null && dataCadastroStr != null) {
                    try {
                        val sdfIso = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                        val dNomeacao = sdfIso.parse(dataNomeacaoStr.substring(0, 10))
                        val dCadastro = sdfIso.parse(dataCadastroStr.substring(0, 10))
                        if (dCadastro != null && dNomeacao != null && dCadastro.before(dNomeacao)) {
                            isLegacy = true
                        }
                    } catch (e: Exception) {
                        Log.e("Referral", "Erro parse data: ${e.message}")
                    }
                }
            }

            val split = calculateSplit(valorTotalCorrida, isLegacy)
            
            val fullTaxaPlataforma = valorTotalCorrida * 0.10
            val gastoGerente = split["manager"] ?: 0.0
            val gastoDono = split["owner"] ?: 0.0
            val totalNetworkCommit = split["network"] ?: 0.0
            
            // The fee is deducted from the riding driver before anyone is credited. A zero or
            // negative fare charges and credits nothing. If a later credit throws, the steps
            // already done here are not undone.
            if (fullTaxaPlataforma > 0) {
                creditarSaldo(motoristaQueFezACorridaId, -fullTaxaPlataforma, "TAXA_PLATAFORMA", motoristaQueFezACorridaId, null, isDeduction = true)
            }

            // Crédito para o dono (Lucro Nacional)
            val owner = client.from("motoristas").select { filter { eq("email", "proprietario@mail.example") } }.decodeList<com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase>().firstOrNull()
            
            if (owner != null && gastoDono > 0) {
                creditarSaldo(owner.id, gastoDono, "LUCRO_NACIONAL", motoristaQueFezACorridaId)
            }

            // ============================================================
            // ESTRATÉGIA 50/30/20 (Níveis 1, 2 e 3)
            // ============================================================
            val percNivel1 = 0.50
            val percNivel2 = 0.30
            val percNivel3 = 0.20

            // For a network share of 1.5 the levels get 0.75, 0.45 and 0.30.
            val valNivel1 = totalNetworkCommit * percNivel1
            val valNivel2 = totalNetworkCommit * percNivel2
            val valNivel3 = totalNetworkCommit * percNivel3

            // Crédito para o gerente da cidade da corrida
            if (!gerenteId.isNullOrBlank() && gastoGerente > 0) {
                creditarSaldo(gerenteId, gastoGerente, "COMISSAO_FRANQUIA", motoristaQueFezACorridaId)
            }
            
            // Rede de Indicação com suporte a até 3 Níveis
            var currentUplineId: String? = motorista.upline_id
            val valoresNivel = listOf(valNivel1, valNivel2, valNivel3)

            // The loop walks up to three levels of uplines. It stops early at a blank upline id or
            // an upline row that does not exist.
            for (i in 0 until 3) {
                if (currentUplineId.isNullOrBlank()) break
                
                val valorNivelBase = valoresNivel[i]
                
                val upline = client.from("motoristas").select {
                    filter { eq("id", currentUplineId!!) }
                }.decodeList<com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase>().firstOrNull() ?: break
                
                val multiplicador = getWeeklyLevelMultiplier(currentUplineId!!)
                // With 10 rides this week the multiplier is 0.50, so level 1 gets 0.375 and the
                // other 0.375 is the residue.
                val valorReceber = valorNivelBase * multiplicador
                val residuo = valorNivelBase - valorReceber

                if (valorReceber > 0) {
                    creditarSaldo(currentUplineId!!, valorReceber, "COMISSAO_AFILIADO", motoristaQueFezACorridaId, nivel = i + 1)
                }

                // Se houver resíduo por falta de produtividade, vai para o dono
                if (residuo > 0 && owner != null) {
                    creditarSaldo(owner.id, residuo, "RESIDUO_PRODUTIVIDADE", motoristaQueFezACorridaId, nivel = i + 1)
                }
                
                currentUplineId = upline.upline_id
            }
        } catch (e: Exception) {
            Log.e("ReferralUtils", "Erro na distribuição de comissões: ${e.message}")
            // Quem chamou fica sabendo que a distribuição parou no meio
            throw e
        }
    }

    /**
     * Helper que calcula o multiplicador pela quantidade de corridas concluídas na semana atual
     */
    private suspend fun getWeeklyLevelMultiplier(motoristaId: String): Double {
        return try {
            val client = com.bravivo.simmotorista.network.SupabaseClient.client
            // The calendar is moved to this week's Monday at 00:00:00 in the device's time zone.
            // Milliseconds are left as they were, but the format below drops them.
            val cal = java.util.Calendar.getInstance()
            cal.firstDayOfWeek = java.util.Calendar.MONDAY
            cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY)
            cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
            cal.set(java.util.Calendar.MINUTE, 0)
            cal.set(java.util.Calendar.SECOND, 0)
            val inicioSemana = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(cal.time)

            val response = client.from("historico_corridas").select {
                filter {
                    eq("motorista_id", motoristaId)
                    gte("concluida_em", inicioSemana)
                }
            }.decodeList<Map<String, kotlinx.serialization.json.JsonElement>>()
            
            val corridasSemana = response.size
            
            // Rides this week map to a multiplier: 0–5 → 0.20, 6–15 → 0.50, 16–30 → 0.80, 31 or
            // more → 1.0.
            when {
                corridasSemana >= 31 -> 1.0
                corridasSemana >= 16 -> 0.80
                corridasSemana >= 6 -> 0.50
                else -> 0.20
            }
        } catch (e: Exception) {
            // Sem a contagem da semana o multiplicador é desconhecido: a falha sobe, em vez de pagar 20%
            throw e
        }
    }

    /**
     * Helper para atualizar saldo no db registrando o log
     */
    private suspend fun creditarSaldo(userId: String, valor: Double, tipo: String, indicadoId: String?, nivel: Int? = null, isDeduction: Boolean = false) {
        try {
            val client = com.bravivo.simmotorista.network.SupabaseClient.client
            val hoje = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
            
            // Operação executada via RPC no Banco de Dados
            client.postgrest.rpc("increment_driver_balance", kotlinx.serialization.json.buildJsonObject {
                put("driver_id", userId)
                put("amount", valor)
            })
            
            // Apenas adiciona comissões positivas na contagem de ganhos diários (isDeduction = false)
            if (!isDeduction) {
                try {
                    val user = client.from("motoristas").select { filter { eq("id", userId) } }.decodeList<com.bravivo.simmotorista.telas.dashboard.MotoristaSupabase>().firstOrNull()
                    if (user != null) {
                        // Today's earnings start over from this amount when the stored date is not
                        // today's local date.
                        val ganhosHojeAtualizados = if (user.data_ganhos_hoje == hoje) {
                            user.ganhos_hoje + valor
                        } else {
                            valor
                        }
                        client.from("motoristas").update(buildJsonObject {
                            put("ganhos_hoje", ganhosHojeAtualizados)
                            put("data_ganhos_hoje", hoje)
                        }) { filter { eq("id", userId) } }
                    }
                } catch (e: Exception) {
                    Log.e("ReferralUtils", "Erro ao atualizar ganhos de hoje ($tipo): ${e.message}")
                }
            }

            // Registra o log de comissão
            client.from("historico_ganhos_afiliados").insert(listOf(
                buildJsonObject {
                    put("motorista_id", userId)
                    put("indicado_id", indicadoId)
                    put("valor", valor)
                    // The level field is left out of the row for credits with no level, such as
                    // the fee, owner profit and manager commission.
                    nivel?.let { put("nivel", it) }
                    put("tipo", tipo)
                }
            ))

        } catch (e: Exception) {
            Log.e("ReferralUtils", "Erro ao creditar saldo ($tipo): ${e.message}")
            // Um crédito que falhou interrompe a distribuição, em vez de seguir pagando os demais
            throw e
        }
    }
}
