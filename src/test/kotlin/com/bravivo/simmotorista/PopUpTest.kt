/*
 * Checks that ride rows written to the backend's solicitacoes_corridas table reach the driver as a
 * pop-up, first in the app run by AppHarness and then in FloatingBubbleService's overlays. Each
 * test signs up a new driver and waits until the matching Realtime channel is SUBSCRIBED before
 * writing, so every change lands after the client is listening. Both tests also dismiss the
 * pop-up, then check that a restarted app or service listens again.
 */
package com.bravivo.simmotorista

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.servicos.FloatingBubbleService
import com.google.firebase.auth.FirebaseAuth
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.UUID

/** The ride pop-up of MainActivity and the floating bubble service, fed through Realtime. */
@RunWith(RobolectricTestRunner::class)
class PopUpTest {
    /**
     * Set anew before each test; the channel topics are built from it, so each test waits on its
     * own driver's channels.
     */
    private lateinit var uid: String

    @Before
    fun motorista() {
        AppHarness.backend
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // The FirebaseAuth shown here returns an already-completed task, so .result can be read at
        // once, and the new account becomes currentUser; the random address keeps sign-up from
        // failing with ERROR_EMAIL_ALREADY_IN_USE in a later test.
        uid = auth.createUserWithEmailAndPassword("pop${UUID.randomUUID()}@teste.local", "segredo1").result!!.user!!.uid
    }

    /**
     * The subscriptions map is keyed by the topic with a "realtime:" prefix; a topic with no
     * channel gives null and so false.
     */
    private fun subscribed(topic: String) =
        SupabaseClient.client.realtime.subscriptions["realtime:$topic"]?.status?.value == RealtimeChannel.Status.SUBSCRIBED

    /**
     * The destination embeds the id, so the text "Praça <id>" pins one row on screen or in an
     * overlay; motorista may be null, as for the open request in the service test.
     */
    private fun solicitacao(id: String, status: String, motorista: String?) = AppHarness.backend.insert("solicitacoes_corridas", buildJsonObject {
        put("id", id); put("status", status); put("motorista_id", motorista)
        put("origem", "Rua A"); put("destino", "Praça $id"); put("vagas", 2); put("valor_final", 25.0)
    })

    @Test
    fun corridaAceitaPorOutroClienteAbreOPopUp() {
        val id = "pop-" + UUID.randomUUID()
        AppHarness().use { app ->
            app.waitFor("canal") { subscribed("main_rides_$uid") }
            // Inserted as AGUARDANDO_MOTORISTA and only then updated to ACEITA, so here the pop-up
            // has to come from the update event, not from the insert.
            solicitacao(id, "AGUARDANDO_MOTORISTA", uid)
            AppHarness.backend.update("solicitacoes_corridas", { it["id"] == JsonPrimitive(id) }, buildJsonObject { put("status", "ACEITA") })
            app.waitFor("pop-up") { app.hasText("Corrida aceita") && app.hasText("Praça $id") }
            // Fechado pelo motorista, não volta com a mesma corrida
            app.click("Fechar")
            app.pump(500)
            assertTrue(!app.hasText("Corrida aceita"))
        }
        // O app aberto de novo para o mesmo motorista volta a ouvir as suas corridas
        AppHarness.backend.update("solicitacoes_corridas", { it["id"] == JsonPrimitive(id) }, buildJsonObject { put("status", "CONCLUIDA") })
        AppHarness().use { app ->
            app.waitFor("canal de novo") { subscribed("main_rides_$uid") }
            solicitacao("$id-2", "ACEITA", uid)
            app.waitFor("pop-up da nova corrida") { app.hasText("Praça $id-2") }
            // Sem como marcar a corrida, o pop-up fica e os detalhes não abrem
            AppHarness.backend.droppedTables += "solicitacoes_corridas"
            try {
                app.click("Abrir")
                app.pump(1500)
                assertTrue(app.hasText("Praça $id-2") && app.route != "detalhesCorrida/{id}")
            } finally { AppHarness.backend.droppedTables -= "solicitacoes_corridas" }
            app.click("Abrir")
            app.waitFor("detalhes") { app.route == "detalhesCorrida/{id}" }
            val linha = AppHarness.backend.rows("solicitacoes_corridas").first { it["id"] == JsonPrimitive("$id-2") }
            assertEquals(JsonPrimitive("MOTORISTA_A_CAMINHO"), linha["status"])
        }
    }

    /**
     * One string per view the service added to the WindowManager, read through Robolectric's
     * shadow; each string joins all of that view's texts with spaces.
     */
    private fun overlays(service: FloatingBubbleService): List<String> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.map { texts(it).joinToString(" ") }

    /**
     * Depth-first in child order; Button extends TextView, so button labels such as Fechar are
     * part of the text too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Advances the main looper's clock 16 ms per round so posted main-thread work runs, and sleeps
     * 10 ms so background work can move on; the 15 s limit is wall time, not looper time.
     */
    private fun waitOnMain(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
    }

    @Test
    fun servicoMostraSolicitacaoECorridaDoMotorista() {
        val controller = Robolectric.buildService(FloatingBubbleService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        waitOnMain("canais") { subscribed("service_requests_$uid") && subscribed("service_rides_$uid") }

        // Nova solicitação aberta: o cartão aparece e some após 8 segundos
        val req = "req-" + UUID.randomUUID()
        solicitacao(req, "AGUARDANDO_MOTORISTA", null)
        waitOnMain("cartão") { overlays(service).any { it.contains("Praça $req") } }
        assertEquals(req, service.passengerRequestData?.get("id"))
        // Nine seconds of looper time, longer than the card stays up, run its delayed removal at
        // once without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertTrue(overlays(service).none { it.contains("Praça $req") })
        assertEquals(null, service.passengerRequestData)

        // Corrida aceita deste motorista: o pop-up da corrida aparece; fechar o esconde
        val corrida = "cor-" + UUID.randomUUID()
        solicitacao(corrida, "ACEITA", uid)
        waitOnMain("pop-up da corrida") { overlays(service).any { it.contains("Praça $corrida") } }
        // Fechar is looked for only among the pop-up's direct children, so it must stay a direct
        // child of the top-level overlay view.
        val popUp = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
            .first { texts(it).joinToString().contains("Praça $corrida") } as ViewGroup
        (0 until popUp.childCount).map { popUp.getChildAt(it) }.filterIsInstance<Button>().first { it.text == "Fechar" }.performClick()
        assertTrue(service.ridePopUpDismissedManually)
        assertTrue(overlays(service).none { it.contains("Praça $corrida") })
        controller.destroy()

        // Parado, o serviço larga os canais; começando de novo, volta a ouvir as corridas
        waitOnMain("canais removidos") { listOf("service_requests_$uid", "service_rides_$uid", "service_corridas_$uid").none(::subscribed) }
        AppHarness.backend.update("solicitacoes_corridas", { it["id"] == JsonPrimitive(corrida) }, buildJsonObject { put("status", "CONCLUIDA") })
        val denovo = Robolectric.buildService(FloatingBubbleService::class.java).create().startCommand(0, 1)
        waitOnMain("canais de novo") { subscribed("service_rides_$uid") }
        solicitacao("$corrida-2", "ACEITA", uid)
        waitOnMain("pop-up da nova corrida") { overlays(denovo.get()).any { it.contains("Praça $corrida-2") } }
        denovo.destroy()
    }
}
