/*
 * Tests the auction tab, where a driver makes offers on open passenger requests. abrirLeilao signs
 * up a driver rated 4.7, cancels every waiting request and inserts one new one, so the tab lists a
 * single request. ofertar fills and sends the offer dialog, and ofertas re-reads the offers for
 * one request. Passenger decisions are made by changing offer status directly in the backend,
 * which the tab must pick up.
 */
package com.bravivo.simmotorista

import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The auction tab (dashboard tab 1): offers on open passenger requests. */
@RunWith(RobolectricTestRunner::class)
class LeilaoTest {
    private val backend get() = AppHarness.backend
    /**
     * Uses content rather than contentOrNull, so a JSON null reads as the text "null", not as
     * Kotlin null.
     */
    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content

    /** A signed-in driver with this rating, one open request (the only one), and the tab open on it. */
    private fun abrirLeilao(): Pair<AppHarness, String> {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        val email = "leilao-${UUID.randomUUID()}@teste.local"
        val uid = auth.createUserWithEmailAndPassword(email, "segredo1").result!!.user!!.uid
        backend.insert("motoristas", buildJsonObject { put("id", uid); put("nome", "Leiloeiro"); put("avaliacao_media", 4.7) })
        // Cancels every waiting request in the shared backend, including rows left by earlier
        // tests, so the new one is the only one listed.
        backend.update("solicitacoes_corridas", { it.s("status") == "AGUARDANDO_MOTORISTA" }, buildJsonObject { put("status", "CANCELADA") })
        val id = UUID.randomUUID().toString()
        backend.insert("solicitacoes_corridas", buildJsonObject {
            put("id", id); put("passageiro_nome", "Ana"); put("origem", "Rua das Flores, 10"); put("destino", "Praça Central")
            put("valor_final", 25.0); put("vagas", 2); put("status", "AGUARDANDO_MOTORISTA")
        })
        // GO_TO_TAB 1 opens the auction tab directly.
        val app = AppHarness(Intent().putExtra("GO_TO_TAB", 1))
        app.waitFor("pedido no leilão") { app.hasText("PEDIDOS DISPONÍVEIS") && app.hasText("Rua das Flores, 10") }
        return app to id
    }

    private fun ofertas(id: String) = backend.rows("ofertas_corridas").filter { it.s("solicitacao_id") == id }

    /**
     * A null valor leaves the Valor field untouched, which is how the first test sends an offer
     * without a value.
     */
    private fun AppHarness.ofertar(valor: String?, adicional: String) {
        click("Ofertar")
        waitFor("diálogo") { hasText("Quanto você cobra?") }
        if (valor != null) type("Valor", valor)
        type("Adicional de coleta", adicional)
        click("Enviar oferta")
    }

    @Test
    fun ofertaGravadaSubstituidaECancelada() {
        val (app, id) = abrirLeilao()
        app.use {
            // With no value and only adicional 5, nothing is saved and the dialog stays open.
            app.ofertar(null, "5")
            app.pump(500)
            assertTrue(ofertas(id).isEmpty())
            assertTrue(app.hasText("Quanto você cobra?"))

            app.type("Valor", "30")
            app.click("Enviar oferta")
            app.waitFor("oferta") { ofertas(id).isNotEmpty() && app.hasText("CANCELAR") }
            val oferta = ofertas(id).single()
            assertEquals("PENDENTE", oferta.s("status"))
            // The offer copies the driver's avaliacao_media of 4.7.
            assertEquals(4.7, oferta.s("motorista_nota")!!.toDouble(), 0.0)
            // valor is base plus pickup extra: 30 + 5 = 35.
            assertEquals(listOf(35.0, 30.0, 5.0), listOf("valor", "valor_base", "adicional_coleta").map { oferta.s(it)!!.toDouble() })

            app.ofertar("40", "0")
            // A second offer replaces the first: still one row with the same id, and valor is now
            // 40 + 0.
            app.waitFor("nova oferta") { ofertas(id).singleOrNull()?.s("valor")?.toDouble() == 40.0 }
            assertEquals(oferta.s("id"), ofertas(id).single().s("id"))

            app.click("CANCELAR")
            // Cancelling deletes the offer row and removes the button.
            app.waitFor("oferta apagada") { ofertas(id).isEmpty() && !app.hasText("CANCELAR") }
        }
    }

    @Test
    fun passageiroRecusaEDepoisAceita() {
        val (app, id) = abrirLeilao()
        app.use {
            app.ofertar("30", "0")
            app.waitFor("oferta") { ofertas(id).isNotEmpty() }
            // Matches this request's offers, whose status the test then changes as the passenger
            // would.
            val minha = { o: JsonObject -> o.s("solicitacao_id") == id }
            backend.update("ofertas_corridas", minha, buildJsonObject { put("status", "RECUSADA") })
            app.waitFor("recusa marcada") { app.hasText("Oferta recusada") }

            backend.update("ofertas_corridas", minha, buildJsonObject { put("status", "ACEITA") })
            app.waitFor("detalhes da corrida") { app.route == "detalhesCorrida/{id}" }
            // Acceptance opens the details route with the request id as its argument.
            assertEquals(id, app.activity.navController.currentBackStackEntry?.arguments?.getString("id"))
        }
    }
}
