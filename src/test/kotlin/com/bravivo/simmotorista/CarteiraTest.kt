/*
 * Tests the wallet tab against the local backend. abrirCarteira creates and signs in a fresh
 * driver whose row holds a balance of 10, opens the app on tab 2 and waits for that balance. The
 * tests then change backend rows or pay through the screen, and check both what is shown and the
 * stored balance. The backend's approvePayments flag decides whether card payments go through, and
 * it is switched back off after use because other tests reach the same backend.
 */
package com.bravivo.simmotorista

import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** The wallet tab (dashboard tab 2): balance, history and recharges through the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class CarteiraTest {
    private val backend get() = AppHarness.backend
    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content

    /** A signed-in driver with a balance of 10 and the wallet tab open. */
    private fun abrirCarteira(): Pair<AppHarness, String> {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        val email = "carteira-${UUID.randomUUID()}@teste.local"
        val uid = auth.createUserWithEmailAndPassword(email, "segredo1").result!!.user!!.uid
        backend.insert("motoristas", buildJsonObject { put("id", uid); put("nome", "Carteira"); put("saldo", 10.0) })
        // Clearing toasts first makes getTextOfLatestToast reflect only this test.
        ShadowToast.reset()
        val app = AppHarness(Intent().putExtra("GO_TO_TAB", 2))
        app.waitFor("saldo") { app.hasText("Saldo: R$ 10.00") }
        return app to uid
    }

    private fun saldo(uid: String) = backend.rows("motoristas").first { it.s("id") == uid }.s("saldo")!!.toDouble()

    private fun AppHarness.cartao(debito: Boolean) {
        // With the card fields still empty, the pay button must be disabled.
        assertFalse(isEnabled("Pagar com cartão"))
        type("Nome no cartão", "Joana Silva")
        type("Número do cartão", "4111111111111111")
        type("Validade (MM/AA)", "12/30")
        type("CVV", "123")
        type("Valor da recarga", "40")
        if (debito) click("Débito")
        click("Pagar com cartão")
    }

    @Test
    fun saldoEHistoricoSeguemOutroCliente() {
        val (app, uid) = abrirCarteira()
        app.use {
            // These rows and the balance change are written outside the app, so the wait checks
            // that the wallet picks up changes made by another client.
            backend.insert("historico_ganhos_afiliados", buildJsonObject { put("motorista_id", uid); put("tipo", "TAXA_PLATAFORMA"); put("valor", -2.5) })
            backend.insert("recargas", buildJsonObject {
                put("id_motorista", uid); put("valor", 50.0); put("status", "CONFIRMADO"); put("data_hora", "2026-01-02T10:00:00Z"); put("forma_pagamento", "PIX")
            })
            backend.update("motoristas", { it.s("id") == uid }, buildJsonObject { put("saldo", 57.5) })
            app.waitFor("saldo e histórico") {
                // The balance of 57.50 is the stored value, not a sum of the two rows.
                // TAXA_PLATAFORMA is expected with its underscore shown as a space, and the
                // negative value as "- R$ 2.50".
                app.hasText("Saldo: R$ 57.50") && app.hasText("+ R$ 50.00") && app.hasText("PIX • CONFIRMADO") &&
                    app.hasText("TAXA PLATAFORMA") && app.hasText("- R$ 2.50")
            }
        }
    }

    @Test
    fun pixPendenteECartaoNaoPago() {
        val (app, uid) = abrirCarteira()
        app.use {
            app.type("Valor do PIX", "25")
            app.click("Gerar PIX")
            // The PIX request must show its generated payload and, at the same time, a pending
            // recharge line for 25.
            app.waitFor("payload e recarga pendente") { app.texts().any { it.startsWith("000201") } && app.hasText("PIX • R$ 25.00 • PENDENTE") }

            app.cartao(debito = false)
            app.waitFor("erro de pagamento") { ShadowToast.getTextOfLatestToast() == "Erro no pagamento. Verifique os dados." }
            // Without approval the card charge fails, and the balance stays at 10 both in the row
            // and on screen.
            assertEquals(10.0, saldo(uid), 0.0)
            assertTrue(app.hasText("Saldo: R$ 10.00"))
        }
    }

    @Test
    fun pagamentoAprovadoAbreBancoOuAvisa() {
        val (app, uid) = abrirCarteira()
        // Approved payments are switched on for this test only; the finally switches them off for
        // the others.
        backend.approvePayments = true
        try {
            app.use {
                app.cartao(debito = true)
                // A debit payment is expected to open the bank page as an ACTION_VIEW intent to a
                // URL under /functions/v1/banco/.
                app.waitFor("banco") { shadowOf(app.activity).peekNextStartedActivity() != null }
                val banco = shadowOf(app.activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, banco.action)
                assertTrue(banco.dataString!!.contains("/functions/v1/banco/"))

                app.click("Débito")
                app.click("Pagar com cartão")
                app.waitFor("aviso") { ShadowToast.getTextOfLatestToast() == "Pagamento em processamento!" }
                // 90 is the starting 10 plus two recharges of 40, so both approved payments must
                // reach the stored balance.
                app.waitFor("saldo") { app.hasText("Saldo: R$ 90.00") }
                assertEquals(90.0, saldo(uid), 0.0)

                // Valor com separador de milhar não se lê como número: recusado, e o botão volta
                app.type("Valor da recarga", "1.000,50")
                app.click("Pagar com cartão")
                // The button coming back enabled shows that a refused value does not leave it
                // stuck.
                app.waitFor("valor recusado") { ShadowToast.getTextOfLatestToast() == "Erro no pagamento. Verifique os dados." && app.isEnabled("Pagar com cartão") }
                assertEquals(90.0, saldo(uid), 0.0)
            }
        } finally {
            backend.approvePayments = false
        }
    }
}
