/*
 * Covers the splash, the sign-in screen and the checks made after sign-in, against the local
 * backend. conta creates a Firebase account, signs out again so the app starts on login, and
 * inserts the driver row with the given profile columns. entrar waits for the login form, fills it
 * and submits. The tests then check the resulting route, toast, sign-in state and the driver row.
 */
package com.bravivo.simmotorista

import com.google.firebase.auth.FirebaseAuth
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The start and the sign-in screen, against the local backend. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Signs out twice: first so the account is created from a clean state, then so the app opens
     * signed out.
     */
    private fun conta(email: String, senha: String, perfil: Map<String, Any>): String {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        val uid = auth.createUserWithEmailAndPassword(email, senha).result!!.user!!.uid
        auth.signOut()
        AppHarness.backend.insert("motoristas", buildJsonObject {
            put("id", uid)
            put("email", email)
            // Booleans stay JSON booleans and everything else becomes a string, so
            // must_change_password is stored as false/true.
            perfil.forEach { (k, v) -> put(k, if (v is Boolean) JsonPrimitive(v) else JsonPrimitive(v.toString())) }
        })
        return uid
    }

    private fun AppHarness.entrar(email: String, senha: String) {
        waitFor("login") { route == "login" && hasText("E-mail") }
        type("E-mail", email)
        type("Senha", senha)
        click("Entrar")
    }

    @Test
    fun splashLevaAoLogin() {
        // pastSplash = false starts on the splash route instead of skipping it.
        AppHarness(pastSplash = false).use { app ->
            assertEquals("splash", app.route)
            assertTrue(app.hasText("Sim Mobilidade"))
            app.waitFor("login") { app.route == "login" && app.hasText("E-mail") && !app.hasText("Sim Mobilidade") }
        }
    }

    @Test
    fun gerenteESaidoComAviso() {
        conta("gerente@teste.local", "segredo1", mapOf("role" to "GERENTE"))
        AppHarness().use { app ->
            app.entrar("gerente@teste.local", "segredo1")
            app.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Acesso negado. Use o Portal do Gerente Web." }
            // A GERENTE account is signed out again after the toast.
            assertNull(FirebaseAuth.getInstance().currentUser)
        }
    }

    @Test
    fun trocaDeSenhaObrigatoria() {
        val uid = conta("troca@teste.local", "antiga1", mapOf("must_change_password" to true))
        AppHarness().use { app ->
            app.entrar("troca@teste.local", "antiga1")
            app.waitFor("diálogo") { app.hasText("Troque sua senha") }
            app.type("Nova senha", "nova123")
            app.click("Salvar")
            app.waitFor("flag limpa") {
                // toString() on a JSON string keeps its quotes, hence the quoted uid.
                AppHarness.backend.rows("motoristas").first { it["id"].toString() == "\"$uid\"" }["must_change_password"].toString() == "false"
            }
            app.waitFor("diálogo fechado") { !app.hasText("Troque sua senha") }
        }
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // The new password works for signing in afterwards.
        assertTrue(auth.signInWithEmailAndPassword("troca@teste.local", "nova123").isSuccessful)
    }

    @Test
    fun emailVazioMostraErro() {
        AppHarness().use { app ->
            app.entrar("", "qualquer")
            // The empty-email message is shown as is, and the user stays on login, signed out.
            app.waitFor("erro") { app.hasText("Given String is empty or null") }
            assertEquals("login", app.route)
            assertNull(FirebaseAuth.getInstance().currentUser)
        }
    }
}
