/*
 * Drives the ride details screen through AppHarness under Robolectric, seeding rows in the shared
 * local backend and then waiting on both on-screen text and backend rows as the app acts. The
 * helpers build the fixtures: motorista signs up a fresh Firebase user and inserts its driver row,
 * lotacao and solicitacao insert a ride of one of two shapes, gps sets the shadow last-known fix,
 * and abrir opens the app on a ride and waits for its realtime channel. Every id and email carries
 * the per-instance tag, so rows from different tests in the same backend do not collide. The
 * failure tests add entries to droppedTables or droppedFunctions and remove them again in finally
 * blocks.
 */
package com.bravivo.simmotorista

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.bravivo.simmotorista.network.SupabaseClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

/** The ride details screen (route detalhesCorrida/{id}) with its view model, against the local backend. */
@RunWith(RobolectricTestRunner::class)
class DetalhesCorridaTest {
    /**
     * A getter, so each use reads AppHarness.backend at that moment instead of capturing it when
     * the instance is built.
     */
    private val b get() = AppHarness.backend
    /**
     * JUnit builds a new instance for each test method, so each test gets its own eight-character
     * tag.
     */
    private val tag = UUID.randomUUID().toString().take(8)

    /**
     * Yields null when the column is absent or JSON null; numbers come back as their text, so
     * callers compare against "4", not 4.
     */
    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.contentOrNull
    /**
     * Re-reads and filters the whole table on every call, which lets waitFor lambdas see writes
     * the app makes later.
     */
    private fun rows(table: String, col: String, v: String) = b.rows(table).filter { it.s(col) == v }
    /**
     * single() throws unless exactly one row has that id, so a missing or duplicated row fails the
     * test at this point.
     */
    private fun row(table: String, id: String) = rows(table, "id", id).single()

    /**
     * Signs out first so the new account becomes the current user; map + lets the right side win,
     * so id and nome from the builder override any in extra.
     */
    private fun motorista(extra: JsonObject = JsonObject(emptyMap())): String {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        val uid = auth.createUserWithEmailAndPassword("det$tag@teste.local", "segredo1").result!!.user!!.uid
        b.insert("motoristas", JsonObject(extra + buildJsonObject { put("id", uid); put("nome", "Motorista $tag") }))
        return uid
    }

    /**
     * Sets the fix on Robolectric's shadow LocationManager for the GPS provider; tests that need a
     * driver position call this before opening the screen.
     */
    private fun gps(lat: Double, lng: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
    }

    /**
     * Each Triple is (name, boarding latitude, status_embarque). Every reserva shares longitude
     * -46.50, books one seat and costs 12.0, so only latitude decides who is nearest. Reserva ids
     * are "<name>-<tag>", which the tests later use to find the rows.
     */
    private fun lotacao(uid: String, status: String, vararg passageiros: Triple<String, Double, String>): String {
        val id = "lot-$tag"
        b.insert("corridas", buildJsonObject {
            put("id", id); put("status", status); put("motorista_id", uid); put("destino", "Terminal Central")
            put("destino_lat", -23.55); put("destino_lng", -46.60); put("vagas_totais", 4); put("valor_total", 30.0)
        })
        passageiros.forEach { (nome, lat, statusEmbarque) ->
            b.insert("reservas", buildJsonObject {
                put("id", "$nome-$tag"); put("corrida_id", id); put("nome", nome); put("vagas_reservadas", 1)
                put("valor_total", 12.0); put("lat_embarque", lat); put("lng_embarque", -46.50); put("status_embarque", statusEmbarque)
            })
        }
        return id
    }

    /**
     * A single-passenger request already in MOTORISTA_A_CAMINHO for driver uid, with Carlos as
     * passenger; its id is what the details route is opened with.
     */
    private fun solicitacao(uid: String): String {
        val id = "sol-$tag"
        b.insert("solicitacoes_corridas", buildJsonObject {
            put("id", id); put("status", "MOTORISTA_A_CAMINHO"); put("motorista_id", uid); put("passageiro_id", "p-$tag")
            put("passageiro_nome", "Carlos"); put("origem", "Rua A"); put("destino", "Praça B"); put("origem_lat", -23.5)
            put("origem_lng", -46.5); put("destino_lat", -23.6); put("destino_lng", -46.6); put("valor_final", 25.0)
        })
        return id
    }

    /**
     * Waits first for the loaded ride (no loading text, a Status line), then for the channel
     * monitor_detalhes_<id> to be SUBSCRIBED. Tests that push backend changes or broadcasts need
     * the subscription, or the event could arrive before the screen listens. The harness is
     * returned open, and callers close it with use.
     */
    private fun abrir(id: String): AppHarness = AppHarness(Intent().putExtra("OPEN_CORRIDA_ID", id)).also { app ->
        app.waitFor("corrida carregada") { !app.hasText("Carregando...") && app.hasText("Status:") }
        app.waitFor("canal da corrida") {
            SupabaseClient.client.realtime.subscriptions["realtime:monitor_detalhes_$id"]?.status?.value == RealtimeChannel.Status.SUBSCRIBED
        }
    }

    @Test
    fun lotacaoDaBuscaAoEncerramento() {
        // A bare driver row that becomes the level-1 upline, so closing the ride has an affiliate
        // to pay.
        val upline = "up-$tag"
        b.insert("motoristas", buildJsonObject { put("id", upline) })
        // A starting saldo of 100.0 is the base for the balance check at the end.
        val uid = motorista(buildJsonObject { put("upline_id", upline); put("saldo", 100.0) })
        // Ana está na frente da lista, mas Bia está mais perto do motorista
        val id = lotacao(uid, "MOTORISTA_A_CAMINHO", Triple("Ana", -23.40, "AGUARDANDO"), Triple("Bia", -23.50, "AGUARDANDO"))
        // Bia's latitude -23.50 is 0.001 degrees from the driver, against 0.101 for Ana at -23.40,
        // so Bia must come first although she was inserted second.
        gps(-23.501, -46.501)
        // Opened directly rather than through abrir, because it waits on the route and the
        // nearest-passenger text instead.
        AppHarness(Intent().putExtra("OPEN_CORRIDA_ID", id)).use { app ->
            app.waitFor("detalhes") { app.route == "detalhesCorrida/{id}" && app.hasText("Próximo passageiro: Bia") }
            // The screen writes the driver's latitude into the ride row; waiting for it confirms
            // the position reached the backend before the flow starts.
            app.waitFor("posição gravada") { row("corridas", id)["motorista_lat"]?.jsonPrimitive?.doubleOrNull == -23.501 }

            app.click("Iniciar busca")
            // Starting the search both shows Cheguei and marks the chosen reserva BUSCANDO.
            app.waitFor("buscando Bia") { app.hasText("Cheguei") && row("reservas", "Bia-$tag").s("status_embarque") == "BUSCANDO" }
            app.click("Cheguei")
            // Once Bia is on board, the nearest remaining passenger, Ana, is offered and the
            // button resets to Iniciar busca.
            app.waitFor("Bia a bordo, Ana é a próxima") {
                app.hasText("Próximo passageiro: Ana") && app.hasText("Iniciar busca") && row("reservas", "Bia-$tag").s("status_embarque") == "EMBARCADO"
            }
            app.click("Iniciar busca")
            app.waitFor("buscando Ana") { app.hasText("Cheguei") }
            app.click("Cheguei")
            // With every passenger on board, the ride row itself moves to EM_ROTA_FINAL.
            app.waitFor("viagem final") { app.hasText("Iniciar viagem final") && row("corridas", id).s("status") == "EM_ROTA_FINAL" }
            app.click("Iniciar viagem final")
            app.waitFor("a caminho do destino") { app.hasText("Cheguei ao destino") }

            app.click("Cheguei ao destino")
            // Ratings are asked one at a time, Ana first. Each round waits for avaliacoes to reach
            // n + 1 rows, so the next dialog is not answered before the previous write lands.
            listOf("Ana", "Bia").forEachIndexed { n, nome ->
                app.waitFor("avaliação de $nome") { app.hasText("Avalie $nome") }
                app.click("Nota 4")
                app.click("Enviar avaliação")
                app.waitFor("avaliação enviada") { rows("avaliacoes", "corrida_id", id).size == n + 1 }
            }
            app.waitFor("confirmação") { app.hasText("Encerrar corrida") }
            app.click("Confirmar")
            app.waitFor("painel") { app.route == "dashboard?tab={tab}" }
        }
        val historico = row("historico_corridas", id)
        assertEquals("CONCLUIDA", historico.s("status"))
        // 24.0 is the two reservas at 12.0 each, not the ride's valor_total of 30.0.
        assertEquals(24.0, historico["valor_total"]!!.jsonPrimitive.doubleOrNull!!, 0.001)
        assertEquals("CONCLUIDA", row("corridas", id).s("status"))
        assertTrue(rows("avaliacoes", "corrida_id", id).all { it.s("nota") == "4" && it.s("avaliador_id") == uid })
        // Estatística do dia (RPC) e comissões: taxa de 10% do motorista e a parte do nível 1
        assertEquals(24.0, row("motoristas", uid)["ganhos_hoje"]!!.jsonPrimitive.doubleOrNull!!, 0.001)
        // 97.6 = 100.0 minus a 10% fee on 24.0 (2.4).
        assertEquals(97.6, row("motoristas", uid)["saldo"]!!.jsonPrimitive.doubleOrNull!!, 0.001)
        // Only checks that a commission row exists for the upline, not its amount.
        assertTrue(rows("historico_ganhos_afiliados", "motorista_id", upline).any { it.s("tipo") == "COMISSAO_AFILIADO" })
    }

    @Test
    fun solicitacaoCarregadaEAtualizadaPorOutroCliente() {
        val uid = motorista()
        val id = solicitacao(uid)
        abrir(id).use { app ->
            assertTrue(app.hasText("Próximo passageiro: Carlos"))
            assertTrue(app.hasText("Status: Motorista a caminho"))
            // Sem GPS a rota falha e o motivo aparece
            app.click("Iniciar busca")
            app.waitFor("falha da rota") { app.hasText("Não foi possível obter a rota: Sem permissão GPS") }
            // Reaberta depois de sair, a corrida volta a ser acompanhada
            app.activity.navController.navigate("dashboard?tab=2") { popUpTo("detalhesCorrida/{id}") { inclusive = true } }
            app.pump(500)
            app.activity.navController.navigate("detalhesCorrida/$id")
            app.waitFor("reaberta") { app.hasText("Próximo passageiro: Carlos") }
            // A change made directly in the backend, as another client would make it, must reach
            // the screen through realtime.
            b.update("solicitacoes_corridas", { it.s("id") == id }, buildJsonObject { put("status", "EM_ANDAMENTO") })
            app.waitFor("status novo") { app.hasText("Status: Em andamento") }
        }
    }

    @Test
    fun gravacaoQueFalhaNaoAvancaAFase() {
        val uid = motorista()
        val id = solicitacao(uid)
        abrir(id).use { app ->
            // Sem como marcar a solicitação, a busca não começa
            b.droppedTables += "solicitacoes_corridas"
            try {
                app.click("Iniciar busca")
                app.waitFor("erro ao iniciar") { ShadowToast.getTextOfLatestToast()?.startsWith("Erro ao iniciar") == true }
                // The phase did not advance: the start button is still shown and Cheguei is not.
                assertTrue(app.hasText("Iniciar busca") && !app.hasText("Cheguei"))
            } finally { b.droppedTables -= "solicitacoes_corridas" }

            // A chegada ao destino que não grava mostra o erro, sem encerrar, e pode ser repetida
            b.update("solicitacoes_corridas", { it.s("id") == id }, buildJsonObject { put("status", "EM_ROTA_FINAL") })
            app.waitFor("viagem final") { app.hasText("Iniciar viagem final") }
            app.click("Iniciar viagem final")
            app.waitFor("a caminho do destino") { app.hasText("Cheguei ao destino") }
            b.droppedTables += "solicitacoes_corridas"
            try {
                app.click("Cheguei ao destino")
                app.waitFor("erro ao finalizar") { app.hasText("Erro ao finalizar") && app.hasText("Cheguei ao destino") }
            } finally { b.droppedTables -= "solicitacoes_corridas" }
            // The request keeps EM_ROTA_FINAL, so the failed arrival changed nothing and can be
            // tried again.
            assertEquals("EM_ROTA_FINAL", row("solicitacoes_corridas", id).s("status"))
        }
    }

    @Test
    fun sosECancelamento() {
        val uid = motorista()
        val id = solicitacao(uid)
        // Gives a fix so the SOS alert carries coordinates.
        gps(-23.52, -46.52)
        abrir(id).use { app ->
            app.click("SOS")
            app.waitFor("SOS enviado") { app.hasText("SOS ENVIADO!") }
            val alerta = rows("alertas_seguranca", "corrida_id", id).single()
            assertEquals(uid, alerta.s("usuario_id"))
            // Delta 0.0: the stored latitude must be the exact value set by gps.
            assertEquals(-23.52, alerta["latitude"]!!.jsonPrimitive.doubleOrNull!!, 0.0)

            app.click("Cancelar corrida")
            app.waitFor("painel") { app.route == "dashboard?tab={tab}" }
            assertEquals("A corrida foi cancelada.", ShadowToast.getTextOfLatestToast())
        }
        // Cancelling moves the request to historico_corridas with this status and deletes it from
        // solicitacoes_corridas.
        assertEquals("CANCELADA_PELO_MOTORISTA", row("historico_corridas", id).s("status"))
        assertTrue(rows("solicitacoes_corridas", "id", id).isEmpty())
    }

    @Test
    fun avaliacaoVaiParaATabelaQuandoARpcFalha() {
        val uid = motorista()
        // The ride is already CONCLUIDA with Eva awaiting a rating, so the rating dialog opens
        // right away.
        val id = lotacao(uid, "CONCLUIDA", Triple("Eva", -23.5, "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO"))
        // With registrar_avaliacao unavailable, the rating must still reach avaliacoes, checked
        // below with tipo MOTORISTA_AVALIA_PASSAGEIRO.
        b.droppedFunctions += "registrar_avaliacao"
        try {
            abrir(id).use { app ->
                app.waitFor("avaliação") { app.hasText("Avalie Eva") }
                app.click("Nota 2")
                app.click("Enviar avaliação")
                app.waitFor("avaliada") { row("reservas", "Eva-$tag").s("status_embarque") == "MOTORISTA_AVALIOU_PASSAGEIRO" }
                app.waitFor("diálogo fechado") { !app.hasText("Avalie Eva") }
            }
        } finally {
            b.droppedFunctions -= "registrar_avaliacao"
        }
        val avaliacao = rows("avaliacoes", "corrida_id", id).single()
        assertEquals("2", avaliacao.s("nota"))
        assertEquals("MOTORISTA_AVALIA_PASSAGEIRO", avaliacao.s("tipo"))
    }

    @Test
    fun perfilEChatComOPassageiro() {
        val uid = motorista()
        val id = lotacao(uid, "MOTORISTA_A_CAMINHO", Triple("Gil", -23.5, "AGUARDANDO"))
        // Inserted before opening, so this message must appear from the loaded history.
        b.insert("mensagens_chat", buildJsonObject {
            put("corrida_id", id); put("remetente_id", "Gil-$tag"); put("remetente_tipo", "PASSAGEIRO"); put("mensagem", "Oi, estou na esquina")
        })
        // The passenger profile document is keyed by the reserva id, which is also used as
        // remetente_id.
        FirebaseFirestore.getInstance().collection("passageiros").document("Gil-$tag").set(mapOf("nomeCompleto" to "Gil Souza", "fotoUrl" to "foto-gil.jpg"))
        abrir(id).use { app ->
            app.click("Passageiros (1)")
            app.click("Perfil de Gil")
            app.waitFor("perfil") { app.hasText("Gil Souza") && app.hasText("Foto: foto-gil.jpg") }
            app.click("Fechar")
            app.click("Chat com Gil")
            app.waitFor("histórico") { app.hasText("Gil: Oi, estou na esquina") && app.hasText("Escreva aqui...") }
            app.type("Escreva aqui...", "Chego em 2 minutos")
            app.click("Enviar")
            app.waitFor("enviada") { app.hasText("Você: Chego em 2 minutos") }
            // Exactly one message from the driver, marked MOTORISTA.
            assertEquals(listOf("MOTORISTA"), rows("mensagens_chat", "corrida_id", id).filter { it.s("remetente_id") == uid }.map { it.s("remetente_tipo") })
            // Inserted after opening, so this reply must arrive live.
            b.insert("mensagens_chat", buildJsonObject {
                put("corrida_id", id); put("remetente_id", "Gil-$tag"); put("remetente_tipo", "PASSAGEIRO"); put("mensagem", "Ok!")
            })
            app.waitFor("resposta") { app.hasText("Gil: Ok!") }
            // History, the sent message and the live reply must be listed in that order.
            val ordem = app.texts().filter { it.startsWith("Gil:") || it.startsWith("Você:") }
            assertEquals(listOf("Gil: Oi, estou na esquina", "Você: Chego em 2 minutos", "Gil: Ok!"), ordem)
        }
    }

    @Test
    fun reservaNovaECanceladaAvisam() {
        val uid = motorista()
        val id = lotacao(uid, "MOTORISTA_A_CAMINHO", Triple("Hugo", -23.5, "AGUARDANDO"))
        abrir(id).use { app ->
            b.insert("reservas", buildJsonObject { put("id", "Ivo-$tag"); put("corrida_id", id); put("nome", "Ivo"); put("vagas_reservadas", 2) })
            app.waitFor("nova reserva") { app.hasText("IVO reservou 2 vaga(s)!") }
            app.click("VER")
            app.waitFor("lista aberta") { app.hasText("Chat com Ivo") }
            // O app do passageiro avisa o cancelamento pelo canal da corrida
            val con = URI("http://localhost:${b.port}/realtime/v1/api/broadcast").toURL().openConnection() as HttpURLConnection
            con.requestMethod = "POST"
            con.doOutput = true
            con.outputStream.use { out ->
                out.write(buildJsonObject {
                    putJsonArray("messages") {
                        add(buildJsonObject {
                            put("topic", "monitor_detalhes_$id"); put("event", "evento_corrida")
                            putJsonObject("payload") { put("tipo", "PASSAGEIRO_CANCELOU"); put("passageiro_id", "Ivo-$tag"); put("passageiro_nome", "Ivo") }
                        })
                    }
                }.toString().toByteArray())
            }
            assertEquals(202, con.responseCode)
            // The notice appears and Ivo's chat entry leaves the list.
            app.waitFor("cancelamento") { app.hasText("ATENÇÃO: IVO cancelou a reserva.") && !app.hasText("Chat com Ivo") }
        }
    }
}
