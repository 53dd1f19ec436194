/*
 * Tests the dashboard's home tab against the local backend, for a driver created fresh in @Before
 * with fine-location permission granted. perfil inserts the motoristas row for the new uid, and
 * naHome sets the shadow GPS to a fixed point and then navigates to tab 0 until the profile name
 * shows. Before changing backend rows, tests wait with assinado until the app's Realtime channel
 * is subscribed, so the change reaches the screen. One test also listens to the app's broadcasts
 * with a second Supabase client, and GeocoderDeTeste replaces the platform geocoder through
 * @Config in the test that types a destination.
 */
package com.bravivo.simmotorista

import android.Manifest
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.utils.GlobalConfig
import com.google.firebase.auth.FirebaseAuth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcastFlow
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import io.ktor.client.engine.okhttp.OkHttp
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Geocoder do teste: acha pelo nome os endereços que o teste lista; o inverso não acha nada. */
@Implements(Geocoder::class)
class GeocoderDeTeste {
    /**
     * Set by a test before the app searches; as companion state it keeps its value across tests.
     */
    companion object { var enderecos: List<Address> = emptyList() }

    @Implementation
    fun getFromLocationName(nome: String, max: Int): List<Address> = enderecos.filter { it.getAddressLine(0).contains(nome, true) }.take(max)

    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = emptyList()
}

/** A aba inicial do dashboard, contra o backend local. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private lateinit var uid: String
    // Um ponto longe das solicitações dos outros testes
    private val lat = -10.0
    private val lng = -50.0

    @Before
    fun motorista() {
        // This line only evaluates AppHarness.backend, so whatever that access sets up happens
        // before FirebaseAuth is used below.
        AppHarness.backend
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // A new account with a random e-mail on each run; uid keys every row the tests insert.
        uid = auth.createUserWithEmailAndPassword("dash${UUID.randomUUID()}@teste.local", "segredo1").result!!.user!!.uid
    }

    /**
     * The extras are put after the defaults, so a pair for an existing key such as saldo replaces
     * the default value.
     */
    private fun perfil(vararg extra: Pair<String, JsonPrimitive>) = AppHarness.backend.insert("motoristas", buildJsonObject {
        put("id", uid); put("nome", "Ana Teste"); put("saldo", 50.0)
        extra.forEach { (k, v) -> put(k, v) }
    })

    /** O GPS na posição do teste, e o dashboard aberto com o perfil carregado. */
    private fun AppHarness.naHome() {
        // The last known GPS fix is set before navigating, so it is already in place when the home
        // tab opens.
        val gps = activity.getSystemService(LocationManager::class.java)
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.longitude = lng; it.time = System.currentTimeMillis()
        })
        activity.navController.navigate("dashboard?tab=0")
        waitFor("perfil") { hasText("Ana Teste") }
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
    private fun linha(tabela: String, id: String) = AppHarness.backend.rows(tabela).first { it.str("id") == id }
    private fun corridas() = AppHarness.backend.rows("corridas").filter { it.str("motorista_id") == uid }
    /**
     * Returns true when any of the app's Realtime channels with a topic starting with
     * realtime:<prefix> has status SUBSCRIBED. Tests wait on it so that a backend change is not
     * sent before the app listens.
     */
    private fun assinado(prefixo: String) = SupabaseClient.client.realtime.subscriptions.any { (topico, canal) ->
        topico.startsWith("realtime:$prefixo") && canal.status.value == RealtimeChannel.Status.SUBSCRIBED
    }

    @Test
    fun intentAbreAAba() {
        perfil()
        // GO_TO_TAB 2 must open the dashboard on the wallet tab, where the home tab's NOVA CORRIDA
        // button stays absent until Início is clicked.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("GO_TO_TAB", 2)
        AppHarness(intent).use { app ->
            app.waitFor("dashboard") { app.route == "dashboard?tab={tab}" && app.hasText("Carteira") }
            assertFalse(app.hasText("NOVA CORRIDA"))
            app.click("Início")
            app.waitFor("início") { app.hasText("NOVA CORRIDA") }
        }
    }

    @Test
    fun perfilEStatusOnline() {
        perfil()
        AppHarness().use { app ->
            app.naHome()
            // The balance of 50 is expected in Brazilian format, with a decimal comma.
            assertTrue(app.hasText("50,00"))
            app.waitFor("canal do perfil") { assinado("dashboard_perfil_$uid") }
            AppHarness.backend.update("motoristas", { it.str("id") == uid }, buildJsonObject { put("nome", "Ana Atualizada") })
            app.waitFor("perfil pelo Realtime") { app.hasText("Ana Atualizada") }
            // The switch shows its current state as its label, so clicking Offline must store
            // online = true and then show Online.
            app.click("Offline")
            app.waitFor("online gravado") { linha("motoristas", uid)["online"] == JsonPrimitive(true) }
            assertTrue(app.hasText("Online"))
            // Sem o backend a gravação falha e o switch volta
            AppHarness.backend.stop()
            try {
                app.click("Online")
                app.pump(2000)
                assertTrue(app.hasText("Online"))
            } finally {
                AppHarness.backend.start()
            }
        }
    }

    @Test
    @Config(shadows = [GeocoderDeTeste::class])
    fun criarCorridaELotacao() {
        perfil()
        // The only address this geocoder knows; typing part of its name in Destino must suggest
        // it.
        GeocoderDeTeste.enderecos = listOf(Address(Locale("pt", "BR")).also {
            it.setAddressLine(0, "Praça da Sé, São Paulo"); it.latitude = -23.5503; it.longitude = -46.6339
        })
        AppHarness().use { app ->
            app.naHome()
            app.click("NOVA CORRIDA")
            // Sem destino não cria
            app.click("Criar")
            app.waitFor("erro") { app.hasText("Erro ao criar!") }
            assertTrue(corridas().isEmpty())

            app.type("Destino", "Praça da Sé")
            app.waitFor("sugestão") { app.hasText("Praça da Sé, São Paulo") }
            app.click("Praça da Sé, São Paulo")
            app.type("Vagas", "3")
            app.type("Valor Total", "20")
            app.click("Criar")
            app.waitFor("corrida") { corridas().size == 1 }
            val corrida = corridas().single()
            assertEquals("Praça da Sé, São Paulo", corrida.str("destino"))
            // The destination coordinates come from the geocoder's address, not from the GPS.
            assertEquals(-23.5503, corrida.num("destino_lat")!!, 1e-9)
            assertEquals("AGUARDANDO_PASSAGEIROS", corrida.str("status"))
            // Creating a ride is also expected to set the driver online.
            app.waitFor("online") { linha("motoristas", uid)["online"] == JsonPrimitive(true) }

            // Lotação sem destino: vai para a posição do motorista
            app.waitFor("folha fechada") { !app.hasText("Nova corrida") }
            // The first sheet must be gone before NOVA CORRIDA is clicked again.
            app.click("NOVA CORRIDA")
            app.click("Lotação")
            app.type("Letreiro", "Centro")
            app.type("Via", "Av. Brasil")
            app.type("Vagas", "4")
            app.type("Valor Total", "5")
            app.click("Criar")
            app.waitFor("lotação") { corridas().size == 2 }
            val lotacao = corridas().first { it.str("status") == "LOTACAO_ATIVA" }
            // The destination text is built as Letreiro followed by Via in parentheses.
            assertEquals("Centro (Av. Brasil)", lotacao.str("destino"))
            // With no destination typed, the lotação takes the driver's GPS point, which here is
            // lat and lng.
            assertEquals(lat, lotacao.num("destino_lat")!!, 1e-9)
            assertEquals(lng, lotacao.num("destino_lng")!!, 1e-9)
            assertEquals(4.0, lotacao.num("vagas_totais")!!, 0.0)
            // A taxa de 1,00 sai do saldo a cada corrida
            assertEquals(48.0, linha("motoristas", uid).num("saldo")!!, 1e-9)
            app.waitFor("painel") { app.hasText("Lotação: Centro") }
        }
    }

    @Test
    fun lotacaoVagasEPassageiros() {
        perfil()
        val id = "lot-" + UUID.randomUUID()
        // Seeds an active lotação for this driver, with 3 of 4 seats free and one occupied.
        AppHarness.backend.insert("corridas", buildJsonObject {
            put("id", id); put("motorista_id", uid); put("status", "LOTACAO_ATIVA"); put("destino", "Centro")
            put("vagas", 3); put("vagas_totais", 4); put("vagas_ocupadas", 1); put("valor_total", 5.0)
        })
        // Outro cliente escuta o canal de posição do motorista
        val anuncios = CopyOnWriteArrayList<JsonObject>()
        // A separate Supabase client on the same URL and key, with OkHttp and Realtime, that acts
        // as the other side of gps_<uid>.
        val ouvinte = createSupabaseClient(GlobalConfig.supabaseUrl, GlobalConfig.supabaseKey) { httpEngine = OkHttp.create(); install(Realtime) }
        val escopo = CoroutineScope(Dispatchers.IO)
        runBlocking {
            val canal = ouvinte.realtime.channel("gps_$uid")
            val fluxo = canal.broadcastFlow<JsonObject>("posicao")
            // The collector runs on Dispatchers.IO while waitFor reads on the test thread, hence
            // the CopyOnWriteArrayList.
            escopo.launch { fluxo.collect { anuncios += it } }
            // The subscription is awaited before the app starts, so no broadcast from it is lost.
            canal.subscribe(blockUntilSubscribed = true)
        }
        try {
            AppHarness().use { app ->
                app.naHome()
                app.waitFor("painel") { app.hasText("Vagas livres: 3") }
                app.click("Ocupar vaga")
                // Occupying a seat must lower vagas from 3 to 2, both in the row and in a posicao
                // broadcast tagged with the ride id.
                app.waitFor("vagas livres salvas") { linha("corridas", id).num("vagas") == 2.0 }
                app.waitFor("vagas anunciadas") { anuncios.any { it.str("corrida_id") == id && it.num("vagas") == 2.0 } }
                app.click("Adicionar lugar")
                // Adding a place must raise capacity from 4 to 5 and free seats from 2 to 3
                // together.
                app.waitFor("capacidade salva") { linha("corridas", id).num("vagas_totais") == 5.0 && linha("corridas", id).num("vagas") == 3.0 }
                app.waitFor("capacidade anunciada") { anuncios.any { it.num("vagas_totais") == 5.0 && it.num("vagas") == 3.0 } }
                app.waitFor("capacidade na tela") { app.hasText("Capacidade: 5") }

                app.waitFor("canal das reservas") { assinado("lotacao_reservas_$id") }
                // The inserted row comes back with its generated id, which is then used to follow
                // the boarding status.
                val reserva = AppHarness.backend.insert("reservas", buildJsonObject {
                    put("corrida_id", id); put("nome", "Bia"); put("status_embarque", "AGUARDANDO"); put("vagas_reservadas", 1)
                }).str("id")!!
                app.waitFor("passageiro pelo Realtime") { app.hasText("Bia") }
                app.click("Embarcou")
                app.waitFor("embarque") { linha("reservas", reserva).str("status_embarque") == "EMBARCADO" }
                app.click("Desembarcou")
                app.waitFor("desembarque") { linha("reservas", reserva).str("status_embarque") == "VIAGEM_CONCLUIDA_PASSAGEIRO" }
                // After drop-off, the reservation's one seat is freed and vagas goes from 3 to 4.
                app.waitFor("vaga liberada") { linha("corridas", id).num("vagas") == 4.0 }

                // Uma linha com valor nulo não encerra o acompanhamento da lotação
                AppHarness.backend.update("corridas", { it.str("id") == id }, buildJsonObject { put("valor_total", JsonNull); put("vagas", 2) })
                // vagas changes in the same update, so seeing 2 proves the null-valued row
                // arrived. The short pump then lets a listener that stopped on that row lose its
                // subscription before the check.
                app.waitFor("vagas pelo Realtime") { app.hasText("Vagas livres: 2") }
                app.pump(500)
                assertTrue(assinado("dashboard_lotacao_$uid"))
            }
        } finally {
            // The listener's scope and client are closed even if the app part fails.
            escopo.cancel()
            runBlocking { ouvinte.close() }
        }
    }

    @Test
    fun solicitacoesDentroDoRaio() {
        // The driver is online with raio_trabalho 5, so nearby requests are expected on the home
        // tab.
        perfil("online" to JsonPrimitive(true), "raio_trabalho" to JsonPrimitive(5))
        fun solicitacao(nome: String, latitude: Double) = AppHarness.backend.insert("solicitacoes_corridas", buildJsonObject {
            put("id", "sol-" + UUID.randomUUID()); put("status", "AGUARDANDO_MOTORISTA"); put("passageiro_nome", nome)
            put("origem", "Rua $nome"); put("destino", "Praça"); put("origem_lat", latitude); put("origem_lng", lng); put("valor_final", 15.0)
        })
        AppHarness().use { app ->
            app.naHome()
            app.waitFor("canal das solicitações") { assinado("dashboard_solicitacoes_$uid") }
            // One degree of latitude is about 111 km, so Perto is about 1.1 km from the driver and
            // Longe about 55 km, on the same longitude.
            solicitacao("Perto", lat - 0.01)
            solicitacao("Longe", lat - 0.5)
            app.waitFor("solicitação próxima") { app.hasText("Nova solicitação: Perto") }
            // Gives the far request time to show if it were going to, before checking that it did
            // not.
            app.pump(1000)
            assertFalse(app.hasText("Nova solicitação: Longe"))
            // The notice leads to the auction tab, and leaving home hides NOVA CORRIDA.
            app.click("Ver no leilão")
            app.waitFor("aba do leilão") { !app.hasText("NOVA CORRIDA") }
        }
    }

    @Test
    fun minhasCorridasAbreDetalhes() {
        perfil()
        val id = "minha-" + UUID.randomUUID()
        val antes = "antes-" + UUID.randomUUID()
        // An older ride for the same driver, which holds the first card until it is concluded.
        AppHarness.backend.insert("corridas", buildJsonObject {
            put("id", antes); put("motorista_id", uid); put("status", "AGUARDANDO_PASSAGEIROS"); put("origem", "Rua Z")
            put("destino", "Praça Y"); put("valor_total", 8.0); put("vagas_totais", 4); put("vagas_ocupadas", 0)
        })
        AppHarness.backend.insert("corridas", buildJsonObject {
            put("id", id); put("motorista_id", uid); put("status", "AGUARDANDO_PASSAGEIROS"); put("origem", "Rua A")
            put("destino", "Praça B"); put("valor_total", 12.0); put("vagas_totais", 4); put("vagas_ocupadas", 1)
        })
        // A request that shares the ride's id; opening the ride is expected to accept it.
        AppHarness.backend.insert("solicitacoes_corridas", buildJsonObject {
            put("id", id); put("status", "AGUARDANDO_MOTORISTA"); put("origem", "Rua A"); put("destino", "Praça B")
        })
        AppHarness().use { app ->
            app.naHome()
            app.click("Minhas corridas")
            app.waitFor("lista") { app.hasText("Destino: Praça B") && app.hasText("Destino: Praça Y") }
            // Concluída a primeira, a outra passa ao primeiro card com a sua origem
            AppHarness.backend.update("corridas", { it.str("id") == antes }, buildJsonObject { put("status", "CONCLUIDA") })
            app.waitFor("lista sem a concluída") { !app.hasText("Destino: Praça Y") }
            assertTrue(app.hasText("Origem: Rua A") && !app.hasText("Origem: Rua Z"))
            // Sem a aceitação gravada, a corrida não abre
            AppHarness.backend.droppedTables += "solicitacoes_corridas"
            try {
                app.click("Destino: Praça B")
                // Gives a failed open time to finish, after which the route and the ride's status
                // must be unchanged.
                app.pump(1500)
                assertEquals("dashboard?tab={tab}", app.route)
                assertEquals("AGUARDANDO_PASSAGEIROS", linha("corridas", id).str("status"))
            } finally { AppHarness.backend.droppedTables -= "solicitacoes_corridas" }
            // With the table restored, the same click must navigate to detalhesCorrida with this
            // id as its argument. Both the ride and the request must move to MOTORISTA_A_CAMINHO,
            // with the request assigned to this driver.
            app.click("Destino: Praça B")
            app.waitFor("detalhes") { app.route == "detalhesCorrida/{id}" }
            assertEquals(id, app.activity.navController.currentBackStackEntry?.arguments?.getString("id"))
            assertEquals("MOTORISTA_A_CAMINHO", linha("corridas", id).str("status"))
            assertEquals("MOTORISTA_A_CAMINHO", linha("solicitacoes_corridas", id).str("status"))
            assertEquals(uid, linha("solicitacoes_corridas", id).str("motorista_id"))
        }
    }
}
