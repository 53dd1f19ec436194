/*
 * Calls the ride-ending, cancellation, commission and upload functions directly inside
 * runBlocking, with no screen, and checks the rows and files they leave in the local backend.
 * motorista seeds a driver and, optionally, finished rides stamped with the current time. Every id
 * carries the random suffix u so that rows from other tests are not matched. The failure cases
 * remove a function or table from the backend inside try/finally and restore it afterwards.
 */
package com.bravivo.simmotorista

import com.bravivo.simmotorista.network.StorageService
import com.bravivo.simmotorista.telas.corridaativa.cancelarCorridaSupabase
import com.bravivo.simmotorista.telas.corridaativa.concluirCorridaSupabase
import com.bravivo.simmotorista.utils.ReferralUtils
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** The data rules behind the end of a ride, its cancellation and the uploads, on the local backend. */
@RunWith(RobolectricTestRunner::class)
class DadosTest {
    private val backend = AppHarness.backend
    /**
     * Eight characters of a random UUID, appended to every id this class inserts.
     */
    private val u = UUID.randomUUID().toString().take(8)

    private fun motorista(id: String, upline: String? = null, corridasNaSemana: Int = 0, saldo: Double = 0.0) {
        backend.insert("motoristas", buildJsonObject {
            put("id", id); put("email", "$id@teste.local"); put("upline_id", upline); put("saldo", saldo)
        })
        // The current time is used so that each seeded ride falls inside the week that the weekly
        // ride count covers.
        val agora = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        repeat(corridasNaSemana) { n ->
            backend.insert("historico_corridas", buildJsonObject { put("id", "$id-h$n"); put("motorista_id", id); put("concluida_em", agora) })
        }
    }

    /**
     * Matching against JsonPrimitive(id) compares the stored string value; the result is null when
     * no row has that id.
     */
    private fun row(table: String, id: String) = backend.rows(table).firstOrNull { it["id"] == JsonPrimitive(id) }
    /**
     * A missing or non-numeric value reads as 0.0, so an absent balance compares as zero.
     */
    private fun JsonObject.num(key: String) = this[key]?.jsonPrimitive?.doubleOrNull ?: 0.0
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    @Test
    fun concluirCorridaRegistraEPagaARede() {
        // Rede de três níveis: 6 corridas na semana = 50%, nenhuma = 20%, 31 = 100%
        motorista("n3-$u", corridasNaSemana = 31)
        motorista("n2-$u", upline = "n3-$u")
        motorista("n1-$u", upline = "n2-$u", corridasNaSemana = 6)
        // The chain runs mot, n1, n2, n3 upward through upline_id, and only the ride's driver
        // starts with a balance.
        motorista("mot-$u", upline = "n1-$u", saldo = 100.0)
        backend.insert("solicitacoes_corridas", buildJsonObject {
            put("id", "sol-$u"); put("motorista_id", "mot-$u"); put("status", "EM_ROTA_FINAL")
            put("origem", "A"); put("destino", "B"); put("valor_final", 100.0); put("vagas", 1)
        })
        // An accepted offer for the request, which concluding the ride must delete.
        backend.insert("ofertas_corridas", buildJsonObject { put("solicitacao_id", "sol-$u"); put("status", "ACEITA") })

        assertTrue(runBlocking { concluirCorridaSupabase("sol-$u") }.isSuccess)

        val historico = row("historico_corridas", "sol-$u")!!
        assertEquals("CONCLUIDA", historico.str("status"))
        assertEquals(100.0, historico.num("valor_total"), 1e-9)
        assertEquals("CONCLUIDA", row("solicitacoes_corridas", "sol-$u")!!.str("status"))
        assertTrue(backend.rows("ofertas_corridas").none { it.str("solicitacao_id") == "sol-$u" })
        val mot = row("motoristas", "mot-$u")!!
        assertEquals(100.0, mot.num("ganhos_hoje"), 1e-9)
        // Taxa de 10% debitada de quem fez a corrida
        assertEquals(90.0, mot.num("saldo"), 1e-9)
        // Rede = 15% da taxa (1,50): 50/30/20 por nível, vezes o multiplicador semanal
        assertEquals(0.375, row("motoristas", "n1-$u")!!.num("saldo"), 1e-9)
        // Traced: n1 gets 1.50 × 50% × 50% = 0.375, n2 gets 1.50 × 30% × 20% = 0.09 with no rides
        // this week, and n3 gets 1.50 × 20% × 100% = 0.30 with 31 rides.
        assertEquals(0.09, row("motoristas", "n2-$u")!!.num("saldo"), 1e-9)
        assertEquals(0.30, row("motoristas", "n3-$u")!!.num("saldo"), 1e-9)
        val ganhos = backend.rows("historico_ganhos_afiliados").filter { it.str("indicado_id") == "mot-$u" }
        // One commission row per level, in the order 1, 2, 3, plus a single fee row of −10
        // attributed to the driver who made the ride.
        assertEquals(listOf("1", "2", "3"), ganhos.filter { it.str("tipo") == "COMISSAO_AFILIADO" }.map { it.str("nivel") })
        assertEquals(-10.0, ganhos.single { it.str("tipo") == "TAXA_PLATAFORMA" }.num("valor"), 1e-9)
    }

    @Test
    fun distribuicaoInterrompidaAvisaQuemChamou() {
        motorista("up-$u")
        motorista("dev-$u", upline = "up-$u", saldo = 50.0)
        fun comissoes() = backend.rows("historico_ganhos_afiliados").filter { it.str("indicado_id") == "dev-$u" && it.str("tipo") != "TAXA_PLATAFORMA" }
        // Saldo que não se move: a falha chega a quem chamou
        backend.droppedFunctions += "increment_driver_balance"
        try {
            assertTrue(runCatching { runBlocking { ReferralUtils.distributeCommissionsSupabase("dev-$u", 100.0) } }.isFailure)
        } finally { backend.droppedFunctions -= "increment_driver_balance" }
        // Sem a contagem da semana, nenhum nível é pago com o multiplicador mínimo
        backend.droppedTables += "historico_corridas"
        try {
            assertTrue(runCatching { runBlocking { ReferralUtils.distributeCommissionsSupabase("dev-$u", 100.0) } }.isFailure)
        } finally { backend.droppedTables -= "historico_corridas" }
        // Neither failed run may leave a commission row for this driver; fee rows are left out of
        // this check.
        assertEquals(emptyList<JsonObject>(), comissoes())
    }

    @Test
    fun cancelarCorridaRegistraERemove() {
        backend.insert("solicitacoes_corridas", buildJsonObject {
            put("id", "can-$u"); put("motorista_id", "mot-$u"); put("status", "MOTORISTA_A_CAMINHO"); put("valor_final", 30.0)
        })
        // A reservation on the ride, which cancelling must delete along with the request.
        backend.insert("reservas", buildJsonObject { put("id", "pas-$u"); put("corrida_id", "can-$u") })

        assertTrue(runBlocking { cancelarCorridaSupabase("can-$u") }.isSuccess)

        assertEquals("CANCELADA_PELO_MOTORISTA", row("historico_corridas", "can-$u")!!.str("status"))
        assertEquals(null, row("solicitacoes_corridas", "can-$u"))
        assertTrue(backend.rows("reservas").none { it.str("corrida_id") == "can-$u" })
        // Corrida desconhecida: falha sem registrar nada
        assertTrue(runBlocking { cancelarCorridaSupabase("nao-existe-$u") }.isFailure)
        assertEquals(null, row("historico_corridas", "nao-existe-$u"))
    }

    @Test
    fun uploadSubstituiEPublica() {
        // The same path is uploaded twice, so the second upload must replace the file, and the URL
        // returned by the first upload must then serve the newer bytes.
        val url = runBlocking { StorageService.uploadFile("documents", "$u/cnh.jpg", byteArrayOf(1, 2, 3)) }!!
        runBlocking { StorageService.uploadFile("documents", "$u/cnh.jpg", byteArrayOf(4, 5)) }
        assertArrayEquals(byteArrayOf(4, 5), backend.file("documents", "$u/cnh.jpg"))
        assertArrayEquals(byteArrayOf(4, 5), URL(url).readBytes())
    }
}
