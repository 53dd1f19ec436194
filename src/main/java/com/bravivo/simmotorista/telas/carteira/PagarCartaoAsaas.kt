/*
 * Posts the caller's CardRequest unchanged to the pagar-cartao function, with the configured key
 * as apikey and as bearer token, and decodes the reply as a PixResponse on a 2xx status.
 */
package com.bravivo.simmotorista.telas.carteira

import android.util.Log
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.utils.GlobalConfig
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.http.isSuccess

/**
 * Envia a cobrança no cartão ao backend; qualquer falha devolve null.
 */
internal suspend fun pagarCartaoAsaas(request: CardRequest): PixResponse? {
    return try {
        val response = SupabaseClient.client.httpClient.postJson(
            "${GlobalConfig.supabaseUrl}/functions/v1/pagar-cartao",
            request
        ) {
            header("apikey", GlobalConfig.supabaseKey)
            header("Authorization", "Bearer ${GlobalConfig.supabaseKey}")
        }
        if (response.status.isSuccess()) response.body<PixResponse>() else null
    } catch (e: Exception) {
        // Thrown errors and non-2xx replies both yield null, so the caller cannot tell them apart.
        Log.e("Carteira", "Erro no pagamento com cartão: ${e.message}")
        null
    }
}
