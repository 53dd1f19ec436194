/*
 * Posts a PixRequest with the driver id and amount to the gerar-pix function under the configured
 * Supabase URL, sending the configured key both as apikey and as a bearer token, and decodes the
 * reply as a PixResponse only on a 2xx status.
 */
package com.bravivo.simmotorista.telas.carteira

import android.util.Log
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.utils.GlobalConfig
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.http.isSuccess

/**
 * Pede ao backend uma cobrança PIX para o motorista; qualquer falha devolve null.
 */
internal suspend fun gerarPixAsaas(motoristaId: String, valor: Double): PixResponse? {
    return try {
        val response = SupabaseClient.client.httpClient.postJson(
            "${GlobalConfig.supabaseUrl}/functions/v1/gerar-pix",
            PixRequest(motoristaId, valor)
        ) {
            header("apikey", GlobalConfig.supabaseKey)
            header("Authorization", "Bearer ${GlobalConfig.supabaseKey}")
        }
        if (response.status.isSuccess()) response.body<PixResponse>() else null
    } catch (e: Exception) {
        // Network, serialization and decoding errors all end here, so the caller gets the same
        // null as for a non-2xx status.
        Log.e("Carteira", "Erro ao gerar PIX: ${e.message}")
        null
    }
}
