/*
 * Drives the sign-up screen under Robolectric against the local backend reached through
 * AppHarness. preencher goes from login to the cadastro route, types the fields, picks state and
 * city from their menus and supplies images through escolher, which answers the app's content
 * request with a registered URI. The tests then press Cadastrar and check storage, the motoristas
 * table and Firestore, or check that a missing image keeps the user on the form with no row
 * written.
 */
package com.bravivo.simmotorista

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.util.UUID

/** The sign-up screen (route cadastro): IBGE pickers, the five images and RegistrationSignUpAction. */
@RunWith(RobolectricTestRunner::class)
class CadastroTest {
    /**
     * The order matters because each label serves three roles: it is the control clicked, it
     * supplies the bytes stored for that image, and its index gives the file name checked after
     * sign-up (profile is 0, car is 4).
     */
    private val imagens = listOf("Foto de perfil", "CNH (frente)", "CNH (verso)", "Documento do veículo", "Foto do veículo")

    /** Goes to cadastro and fills every field; the images except [semImagem] come through the picker. */
    private fun AppHarness.preencher(email: String, codigo: String, semImagem: String? = null) {
        waitFor("login") { route == "login" && hasText("Criar conta") }
        click("Criar conta")
        waitFor("estados") { route == "cadastro" && hasText("Estado: selecione") }
        type("Nome completo", "Maria Teste")
        type("CPF", "123.456.789-09")
        type("Telefone", "(11) 98765-4321")
        type("E-mail", email)
        type("Senha", "segredo1")
        click("Estado: selecione")
        click("São Paulo")
        waitFor("cidades") { hasText("Estado: São Paulo (SP)") }
        // o menu dos estados termina de fechar antes de abrir o das cidades; reabre se ele não veio
        pump(500)
        click("Cidade: selecione")
        var espera = 0
        try {
            // espera counts the polls that did not find Campinas. On every 50th such poll the
            // lambda reopens the city menu and still returns false, so a menu that failed to open
            // gets another click without ending the wait.
            waitFor("lista de cidades") { hasText("Campinas") || (++espera % 50 == 0 && run { click("Cidade: selecione"); false }) }
        } catch (e: AssertionError) {
            // The timeout message is rebuilt with the messages logged under the Cadastro tag, so
            // the failure carries what the screen logged while loading cities.
            throw AssertionError("${e.message}; log: ${ShadowLog.getLogsForTag("Cadastro").map { it.msg }}")
        }
        click("Campinas")
        listOf("Placa" to "ABC1D23", "Marca" to "Honda", "Modelo" to "CG 160", "Cor" to "Preta", "Ano" to "2022")
            .forEach { (rotulo, valor) -> type(rotulo, valor) }
        click("Moto")
        type("Código de indicação", codigo)
        (imagens - setOfNotNull(semImagem)).forEach { escolher(it) }
        assertTrue(hasText("Termos de parceria") && hasText("CONTRATO DE PARCERIA"))
    }

    /** Picks the image of the control [rotulo]; its bytes are the label's text. */
    private fun AppHarness.escolher(rotulo: String) {
        val uri = Uri.parse("content://cadastro.teste/${UUID.randomUUID()}")
        // The shadow content resolver serves this random URI with a stream of the label's bytes,
        // so the upload can later be compared byte for byte.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(rotulo.toByteArray()) }
        click(rotulo)
        // Clicking the control must have started a GET_CONTENT request for a result, which the
        // test answers with RESULT_OK and the URI, as a picker would.
        val pedido = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
        pump(50)
    }

    @Test
    fun cadastroCompletoDepoisEntra() {
        FirebaseAuth.getInstance().signOut()
        val codigoUpline = "SIM-BR-" + UUID.randomUUID().toString().take(5).uppercase()
        val upline = AppHarness.backend.insert("motoristas", buildJsonObject { put("nome", "Upline"); put("referral_code", codigoUpline) })
        val email = "cadastro-${UUID.randomUUID()}@teste.local"
        AppHarness().use { app ->
            app.preencher(email, codigoUpline.removePrefix("SIM-BR-").lowercase())
            app.click("Cadastrar")
            app.waitFor("volta ao login") { app.route == "login" && !app.hasText("Cadastrar") }

            val uid = FirebaseAuth.getInstance().currentUser!!.uid
            mapOf("profile" to 0, "cnh_f" to 1, "cnh_v" to 2, "crv" to 3, "car" to 4).forEach { (nome, i) ->
                assertArrayEquals(nome, imagens[i].toByteArray(), AppHarness.backend.file("documents", "$uid/$nome"))
            }
            // toString on a JSON string keeps its quotes, hence the quoted uid here and the trim
            // in col.
            val linha = AppHarness.backend.rows("motoristas").single { it["id"]?.toString() == "\"$uid\"" }
            fun col(c: String) = linha[c].toString().trim('"')
            assertEquals(upline["id"].toString().trim('"'), col("upline_id"))
            assertTrue(col("referral_code"), col("referral_code").matches(Regex("SIM-BR-[A-Z0-9]{5}")))
            // CPF and phone are expected with their punctuation removed, the state as its
            // abbreviation and the vehicle type in upper case.
            assertEquals(listOf("12345678909", "11987654321", "SP", "Campinas", "MOTO"), listOf("cpf", "telefone", "estado", "cidade", "tipo_veiculo").map(::col))
            assertTrue(col("foto_url"), col("foto_url").endsWith("/storage/v1/object/public/documents/$uid/profile"))
            val doc = FirebaseFirestore.getInstance().collection("motoristas").document(uid).get().result!!
            assertEquals("Pendente", doc.getString("status"))
            assertEquals(col("referral_code"), doc.getString("referralCode"))

            // a conta nova entra pela tela de login
            FirebaseAuth.getInstance().signOut()
            // a transição de volta termina antes de digitar
            app.pump(1000)
            app.type("E-mail", email)
            app.type("Senha", "segredo1")
            app.click("Entrar")
            app.waitFor("dashboard") { app.route == "dashboard?tab={tab}" }
            assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        }
    }

    @Test
    fun imagemFaltandoMostraErroSemLinha() {
        FirebaseAuth.getInstance().signOut()
        val email = "sem-cnh-${UUID.randomUUID()}@teste.local"
        AppHarness().use { app ->
            app.preencher(email, "", semImagem = "CNH (verso)")
            app.click("Cadastrar")
            // After the failure the Cadastrar button and the cadastro route must remain, and no
            // motoristas row may exist for this e-mail.
            app.waitFor("erro") { app.hasText("Falha crítica") && app.hasText("Cadastrar") }
            assertEquals("cadastro", app.route)
            assertTrue(AppHarness.backend.rows("motoristas").none { it["email"]?.toString() == "\"$email\"" })

            // Com a imagem que faltava, o mesmo e-mail se cadastra
            app.escolher("CNH (verso)")
            app.click("Cadastrar")
            app.waitFor("volta ao login") { app.route == "login" && !app.hasText("Cadastrar") }
            assertTrue(AppHarness.backend.rows("motoristas").any { it["email"]?.toString() == "\"$email\"" })
        }
    }
}
