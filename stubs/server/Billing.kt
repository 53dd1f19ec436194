// Part of the local stand-in for the payment service (reached through the Supabase functions
// address) used in runs and tests: a PIX charge records a pending recharge; a card payment is
// refused unless a test has set LocalBackend.approvePayments.
package localbackend

import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun Route.billing(b: LocalBackend) {
    val chavePix = UUID.randomUUID().toString()

    fun recarga(req: JsonObject, status: String, forma: String) = b.insert("recargas", buildJsonObject {
        put("id_motorista", req["motoristaId"] ?: JsonNull)
        put("valor", req["valor"] ?: JsonNull)
        put("status", status)
        put("data_hora", now())
        put("forma_pagamento", forma)
    })

    post("/functions/v1/gerar-pix") {
        val req = call.jsonObjectBody()
        val recarga = recarga(req, "PENDENTE", "PIX")
        call.respondJson(buildJsonObject {
            put("payload", pixCopiaECola(chavePix, "RECARGA" + recarga.str("id"), req.num("valor") ?: 0.0))
            put("encodedImage", JsonNull)
            put("success", true)
        })
    }
    post("/functions/v1/pagar-cartao") {
        val req = call.jsonObjectBody()
        if (!b.approvePayments) return@post call.respondJson(buildJsonObject { put("success", false) })
        val recarga = recarga(req, "CONFIRMADO", "CARTAO")
        b.add("motoristas", req.str("motoristaId") ?: "", "saldo", req.num("valor") ?: 0.0)
        call.respondJson(buildJsonObject {
            put("success", true)
            if (req["isDebit"]?.jsonPrimitive?.booleanOrNull == true) put("bankUrl", "http://localhost:${b.port}/functions/v1/banco/${recarga.str("id")}")
        })
    }
    // the bank page a debit card payment opens
    get("/functions/v1/banco/{id}") {
        val recarga = b.rows("recargas").firstOrNull { it.str("id") == call.parameters["id"] }
        call.respondText("Recarga ${call.parameters["id"]}: ${recarga?.str("status") ?: "não encontrada"}")
    }
}

/** A PIX "copia e cola" (EMV BR Code) charge of [valor] with transaction id [txid]. */
private fun pixCopiaECola(chave: String, txid: String, valor: Double): String {
    fun campo(id: String, v: String) = id + "%02d".format(v.length) + v
    val semCrc = campo("00", "01") + campo("26", campo("00", "br.gov.bcb.pix") + campo("01", chave)) +
        campo("52", "0000") + campo("53", "986") + campo("54", "%.2f".format(Locale.US, valor)) + campo("58", "BR") +
        campo("59", "RECARGA LOCAL") + campo("60", "LOCALHOST") + campo("62", campo("05", txid)) + "6304"
    var crc = 0xFFFF // CRC16-CCITT
    for (byte in semCrc.toByteArray()) {
        crc = crc xor ((byte.toInt() and 0xFF) shl 8)
        repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        crc = crc and 0xFFFF
    }
    return semCrc + "%04X".format(crc)
}
