/*
 * Tests the profile tab, the affiliate centre and the franchise dashboard, with data in both the
 * Supabase-style backend and Firestore. motorista signs up a fresh driver and writes its row and,
 * unless doc is null, its Firestore document; linha and coluna insert and read backend rows. abrir
 * starts the app and navigates to a route, and escolher answers the file picker with given bytes.
 * The tests then check that writes reached both stores and that uploaded bytes match.
 */
package com.bravivo.simmotorista

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.util.UUID

/** The profile tab (dashboard?tab=3), the affiliate centre (afiliados) and the franchise dashboard (franquia). */
@RunWith(RobolectricTestRunner::class)
class PerfilTest {
    private val db get() = FirebaseFirestore.getInstance()
    private fun novoId() = UUID.randomUUID().toString().take(8)

    /** A driver signed in with the stand-in, with a Supabase row and (unless null) a Firestore document. */
    private fun motorista(colunas: Map<String, String> = emptyMap(), doc: Map<String, Any>? = mapOf("nome" to "Ana Perfil")): String {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        val uid = auth.createUserWithEmailAndPassword("perfil-${novoId()}@teste.local", "segredo1").result!!.user!!.uid
        linha("motoristas", mapOf("id" to uid) + colunas)
        // A null doc leaves the driver without a Firestore document, which the PIX test uses to
        // make the Firestore update fail.
        doc?.let { db.collection("motoristas").document(uid).set(it) }
        return uid
    }

    /**
     * Numbers stay numeric and everything else becomes a string. The inserted row is returned, so
     * callers can read a generated id from it.
     */
    private fun linha(tabela: String, colunas: Map<String, Any>) =
        AppHarness.backend.insert(tabela, JsonObject(colunas.mapValues { (_, v) -> if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) }))

    /**
     * The id is compared as quoted JSON text, and the quotes are trimmed from the result. single
     * throws unless exactly one row matches.
     */
    private fun coluna(tabela: String, id: String, c: String) =
        AppHarness.backend.rows(tabela).single { it["id"].toString() == "\"$id\"" }[c]?.toString()?.trim('"')

    /**
     * Navigates only after the harness has started, then waits for a text that shows the route has
     * loaded.
     */
    private fun abrir(rota: String, espera: String): AppHarness = AppHarness().also { app ->
        app.activity.navController.navigate(rota)
        app.waitFor(rota) { app.hasText(espera) }
    }

    /** Answers the picker that [botao] opens with a file holding [bytes]. */
    private fun AppHarness.escolher(botao: String, bytes: ByteArray) {
        // A fresh content URI per call, backed by a stream of the given bytes.
        val uri = Uri.parse("content://perfil.teste/${novoId()}")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        click(botao)
        // Takes the picker request the click started and answers it with RESULT_OK and the URI;
        // pump(50) lets the app handle the result.
        val pedido = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
        pump(50)
    }


    @Test
    fun chavePixGravaNosDoisBancos() {
        val uid = motorista()
        abrir("dashboard?tab=3", "Editar PIX").use { app ->
            app.click("Editar PIX")
            app.type("Chave PIX", "ana@pix.teste")
            app.click("Salvar PIX")
            app.waitFor("aviso") { ShadowToast.getTextOfLatestToast() == "Chave PIX atualizada com sucesso!" }
            assertEquals("ana@pix.teste", db.collection("motoristas").document(uid).get().result!!.getString("chavePix"))
            assertEquals("ana@pix.teste", coluna("motoristas", uid, "chave_pix"))
            app.waitFor("editor fechado") { app.hasText("PIX: ana@pix.teste") }
        }
        // Sem documento no Firestore: só o Supabase grava, e o aviso diz qual falhou
        val semDoc = motorista(doc = null)
        abrir("dashboard?tab=3", "Editar PIX").use { app ->
            app.click("Editar PIX")
            app.type("Chave PIX", "123.456.789-09")
            app.click("Salvar PIX")
            // The partial-success toast names the store that failed, while the Supabase column is
            // still written.
            app.waitFor("aviso parcial") { ShadowToast.getTextOfLatestToast() == "Atualizado parcialmente: Erro Firestore; " }
            assertEquals("123.456.789-09", coluna("motoristas", semDoc, "chave_pix"))
        }
    }

    @Test
    fun veiculoNovoEUsarEste() {
        val uid = motorista()
        abrir("dashboard?tab=3", "Adicionar veículo").use { app ->
            app.click("Adicionar veículo")
            listOf("Marca" to "Fiat", "Modelo" to "Uno", "Placa" to "XYZ9A87", "Cor" to "Prata", "Ano" to "2019")
                .forEach { (rotulo, valor) -> app.type(rotulo, valor) }
            app.click("Moto")
            // The photo is chosen before saving, so the vehicle is saved with its photo URL.
            app.escolher("Escolher foto", "foto-uno".toByteArray())
            app.click("Salvar veículo")
            app.waitFor("veículo listado") { app.hasText("Fiat Uno") && !app.hasText("Novo veículo") }
            val veiculo = db.collection("motoristas").document(uid).collection("veiculos").get().result!!.documents.single().data!!
            val foto = veiculo["fotoVeiculoUrl"] as String
            // The photo is uploaded to the documents bucket under the driver's uid with a v_
            // prefix.
            assertTrue(foto, foto.contains("/storage/v1/object/public/documents/$uid/v_"))
            // The stored file must hold exactly the bytes that were picked.
            assertArrayEquals("foto-uno".toByteArray(), AppHarness.backend.file("documents", foto.substringAfter("/public/documents/")))

            app.click("Usar este")
            // Making the vehicle active copies its fields to the driver's Firestore document and
            // backend row, as checked next.
            app.waitFor("veículo ativo") { app.hasText("Veículo ativo: Fiat Uno • XYZ9A87 (MOTO)") }
            val doc = db.collection("motoristas").document(uid).get().result!!.data!!
            assertEquals(listOf("Fiat", "Uno", "XYZ9A87", "MOTO", foto), listOf("marca", "modelo", "placa", "tipo_veiculo", "fotoVeiculoUrl").map { doc[it] })
            assertEquals(listOf("Fiat", "Uno", "XYZ9A87", "MOTO"), listOf("marca", "modelo", "placa", "tipo_veiculo").map { coluna("motoristas", uid, it) })
        }
    }

    @Test
    fun fotoDePerfilEDocumentoEnviados() {
        val uid = motorista()
        abrir("dashboard?tab=3", "Trocar foto").use { app ->
            app.escolher("Trocar foto", "rosto".toByteArray())
            val url = "/storage/v1/object/public/profiles/profile_$uid.jpg"
            // The profile photo path is fixed per uid, and the Firestore URL must end with it.
            app.waitFor("foto no Firestore") { (db.collection("motoristas").document(uid).get().result!!.data!!["fotoUrl"] as? String)?.endsWith(url) == true }
            assertArrayEquals("rosto".toByteArray(), AppHarness.backend.file("profiles", "profile_$uid.jpg"))
            app.waitFor("foto na tela") { app.hasText(url) }

            app.escolher("Enviar CNH", "cnh".toByteArray())
            app.waitFor("documento") { app.hasText("Documentos enviados: cnh") }
            // The CNH upload is stored as cnh_<uid>.jpg.
            assertArrayEquals("cnh".toByteArray(), AppHarness.backend.file("documents", "cnh_$uid.jpg"))
        }
    }

    @Test
    fun redeDeAfiliadosEmTresNiveis() {
        val codigo = "SIM-BR-" + novoId().uppercase()
        val uid = motorista(mapOf("nome" to "Ana Rede", "referral_code" to codigo))
        var upline = uid
        // Builds a chain: Bruno's upline is the driver, Carla's is Bruno, and so on. Each new
        // row's id becomes the next upline.
        for (nome in listOf("Bruno N1", "Carla N2", "Davi N3", "Eva N4")) {
            upline = linha("motoristas", mapOf("nome" to nome, "upline_id" to upline, "status_motorista" to "ATIVO"))["id"].toString().trim('"')
        }
        // Of the three gains, only 2.5 counts for the week: the 40 row carries an explicit past
        // created_at and the -1 row is TAXA_PLATAFORMA.
        linha("historico_ganhos_afiliados", mapOf("motorista_id" to uid, "valor" to 2.5, "tipo" to "COMISSAO_AFILIADO", "nivel" to 1))
        linha("historico_ganhos_afiliados", mapOf("motorista_id" to uid, "valor" to 40, "tipo" to "COMISSAO_AFILIADO", "created_at" to "2020-01-06T10:00:00Z"))
        linha("historico_ganhos_afiliados", mapOf("motorista_id" to uid, "valor" to -1, "tipo" to "TAXA_PLATAFORMA"))
        abrir("afiliados", "Minha rede (3)").use { app ->
            app.waitFor("ganhos da semana") { app.hasText("R$\u00a02,50") }
            app.scroll(900f)
            app.waitFor("três níveis") { app.hasText("Bruno N1") && app.hasText("Carla N2") && app.hasText("Davi N3") }
            // The network count is 3, and the fourth level, Eva N4, is not shown.
            assertTrue(app.hasText("3º nível • ATIVO"))
            assertFalse(app.hasText("Eva N4"))
            app.scroll(-2000f)
            app.click("INDICAR")
            // INDICAR starts a chooser, whose EXTRA_INTENT is the ACTION_SEND carrying the
            // referral code.
            val envio = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, envio.action)
            assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.contains(codigo))
        }
        // A new signed-in driver with no network, for the empty state.
        motorista(mapOf("nome" to "Sem Rede"))
        abrir("afiliados", "Minha rede (0)").use { app ->
            app.scroll(900f)
            app.waitFor("rede vazia") { app.hasText("Sua rede ainda está vazia") }
        }
    }

    @Test
    fun franquiaMostraCidadeEBloqueio() {
        val cidade = "cid-" + novoId()
        linha("cidades", mapOf("id" to cidade, "nome" to "Vila Perfil", "estado" to "MG"))
        motorista(mapOf("nome" to "Gabi Gestora", "cidade_id" to cidade))
        // A second driver in the same city, who must be listed with the signed-in manager.
        linha("motoristas", mapOf("nome" to "Rita da Cidade", "cidade_id" to cidade, "veiculo" to "Gol", "status_motorista" to "ATIVO"))
        abrir("franquia", "Vila Perfil").use { app ->
            app.click("Pessoal")
            app.waitFor("motoristas da cidade") { app.hasText("Rita da Cidade") && app.hasText("Gabi Gestora") }
        }
        // A manager with status_gerente BLOQUEADO sees the blocked notice, and the city name is
        // not shown.
        motorista(mapOf("cidade_id" to cidade, "status_gerente" to "BLOQUEADO"))
        abrir("franquia", "ACESSO BLOQUEADO").use { app -> assertFalse(app.hasText("Vila Perfil")) }
    }
}
