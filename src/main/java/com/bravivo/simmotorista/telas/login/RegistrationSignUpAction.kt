/*
 * Registers a new driver by creating a Firebase Auth account, uploading five document and vehicle
 * images, and saving the driver's profile to Supabase and Firestore. All form input arrives as
 * Compose MutableState objects. The class reads them when invoked and reports back by writing
 * errorMessageState and isLoadingState. Steps run in a fixed order: account first, then uploads
 * that need its uid, then a referral lookup, then the two database writes, then navigation. Any
 * failure after the account exists deletes that account.
 */
package com.bravivo.simmotorista.telas.login

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.utils.ReferralUtils
import io.github.jan.supabase.postgrest.from
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the form and the error and loading states but never validates them. Whatever the states
 * contain when invoke runs is what gets sent.
 */
class RegistrationSignUpAction(
    private val auth: FirebaseAuth,
    private val db: FirebaseFirestore,
    private val onNavigateToLogin: () -> Unit,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val context: Context,
    private val profileImageUriState: MutableState<Uri?>,
    private val cnhFrenteUriState: MutableState<Uri?>,
    private val cnhVersoUriState: MutableState<Uri?>,
    private val vehicleDocImageUriState: MutableState<Uri?>,
    private val vehicleImageUriState: MutableState<Uri?>,
    private val codigoIndicacaoState: MutableState<String>,
    private val nomeCompletoState: MutableState<String>,
    private val cpfRawState: MutableState<String>,
    private val phoneRawState: MutableState<String>,
    private val placaVeiculoState: MutableState<String>,
    private val marcaVeiculoState: MutableState<String>,
    private val modeloVeiculoState: MutableState<String>,
    private val corVeiculoState: MutableState<String>,
    private val anoVeiculoState: MutableState<String>,
    private val cidadeSelecionadaIBGEState: MutableState<IBGECity?>,
    private val estadoSelecionadoState: MutableState<IBGEState?>,
    private val tipoVeiculoCadastroState: MutableState<String>,
    private val errorMessageState: MutableState<String?>,
    private val isLoadingState: MutableState<Boolean>
) {
    /**
     * The scope passed in owns the upload coroutines. Runs once per tap and leaves navigation or
     * an error message as its only visible result.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Stays null until creation succeeds, so the catch block only deletes an account this call
        // actually made.
        var contaCriada: FirebaseUser? = null
        try {
            val authResult = auth.createUserWithEmailAndPassword(emailState.value, passwordState.value).await()
            // A missing user is thrown as an error before contaCriada is set, so nothing is
            // deleted in that case.
            val uid = authResult.user?.uid ?: throw Exception("Erro na criação da conta")
            contaCriada = authResult.user

            // The five uploads run concurrently under the caller's scope, and each one needs the
            // uid from the account created above. If any await throws, the outer catch reports it
            // and deletes that account, so the same e-mail can sign up again.
            val profileUrlDeferred = scope.async { ProfileImageUpload(context, uid, profileImageUriState)() }
            val cnhFrenteUrlDeferred = scope.async { CnhFrenteUpload(context, uid, cnhFrenteUriState)() }
            val cnhVersoUrlDeferred = scope.async { CnhVersoUpload(context, uid, cnhVersoUriState)() }
            val vehicleDocUrlDeferred = scope.async { VehicleDocUpload(context, uid, vehicleDocImageUriState)() }
            val vehicleImageUrlDeferred = scope.async { VehicleImageUpload(context, uid, vehicleImageUriState)() }

            // All five uploads are already running, so awaiting them in order only waits for the
            // slowest one. The first failure here ends the whole registration.
            val profileUrl = profileUrlDeferred.await(); val cnhFrenteUrl = cnhFrenteUrlDeferred.await(); val cnhVersoUrl = cnhVersoUrlDeferred.await()
            val vehicleDocUrl = vehicleDocUrlDeferred.await(); val vehicleImageUrl = vehicleImageUrlDeferred.await()

            // This becomes the new driver's own referral_code in both Supabase and Firestore.
            val myCode = ReferralUtils.generateReferralCode()

            // Null means no upline. A bad code or a failed query leaves it null and registration
            // continues.
            var uplineId: String? = null
            try {
                val rawCode = codigoIndicacaoState.value.uppercase()
                // Example: input "abc12" gives rawCode "ABC12" and brCode "SIM-BR-ABC12". Input
                // "sim-br-x" is already prefixed, so both names hold "SIM-BR-X".
                val brCode = if (rawCode.startsWith("SIM-BR-")) rawCode else "SIM-BR-$rawCode"
                // Tried in this order, and the first matching row wins. For "ABC12" the third
                // variation is "SIM-REG_ABC12".
                val codeVariations = listOf(rawCode, brCode, "SIM-REG_$rawCode")

                var uplineFoundId: String? = null

                // Tentar na tabela MOTORISTAS primeiro
                for (code in codeVariations) {
                    val row = SupabaseClient.client.from("motoristas")
                        .select { filter { eq("referral_code", code) } }
                        .decodeList<JsonObject>().firstOrNull()
                    if (row != null) {
                        // The loop breaks on any matching row. If that row has no id,
                        // uplineFoundId stays null and the gerentes search still runs.
                        uplineFoundId = row["id"]?.jsonPrimitive?.content
                        break
                    }
                }

                // Se não achou em motoristas, tentar em GERENTES
                if (uplineFoundId == null) {
                    // Gerentes are only searched after every variation has missed in motoristas,
                    // so a driver match takes precedence.
                    for (code in codeVariations) {
                        val row = SupabaseClient.client.from("gerentes")
                            .select { filter { eq("referral_code", code) } }
                            .decodeList<JsonObject>().firstOrNull()
                        if (row != null) {
                            uplineFoundId = row["id"]?.jsonPrimitive?.content
                            break
                        }
                    }
                }
                uplineId = uplineFoundId
            } catch (e: Exception) { Log.e("Registration", "Erro ao buscar Upline ID final: ${e.message}") }

            // data_cadastro uses device-local time in a fixed pattern. Locale.US keeps the digits
            // ASCII.
            val data = RegistrationSupabase(
                id = uid, nome = nomeCompletoState.value, email = emailState.value, cpf = cpfRawState.value, telefone = phoneRawState.value,
                placa = placaVeiculoState.value, marca = marcaVeiculoState.value, modelo = modeloVeiculoState.value, cor = corVeiculoState.value, ano_fabricacao = anoVeiculoState.value,
                foto_url = profileUrl, cnh_frente_url = cnhFrenteUrl, cnh_verso_url = cnhVersoUrl,
                doc_veiculo_url = vehicleDocUrl, foto_veiculo_url = vehicleImageUrl, referral_code = myCode, upline_id = uplineId,
                cidade = cidadeSelecionadaIBGEState.value?.nome, estado = estadoSelecionadoState.value?.sigla, tipo_veiculo = tipoVeiculoCadastroState.value,
                data_cadastro = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            )
            // If this insert throws, the Firestore document is never written and the catch deletes
            // the auth account.
            SupabaseClient.client.from("motoristas").insert(data)

            // The document is keyed by uid and always starts with status "Pendente". set()
            // replaces any existing document at that id.
            db.collection("motoristas").document(uid).set(hashMapOf("nome" to nomeCompletoState.value, "email" to emailState.value, "status" to "Pendente", "fotoUrl" to profileUrl, "cnhUrl" to cnhFrenteUrl, "cnhVersoUrl" to cnhVersoUrl, "referralCode" to myCode)).await()
            // Navigation happens only after both writes succeed.
            onNavigateToLogin()
        } catch (e: Exception) {
            // Deletes the new account so the same e-mail can register again.
            contaCriada?.delete()
            // The exception message is shown to the user as part of this text.
            errorMessageState.value = "Falha crítica: ${e.message}"
        } finally {
            // Runs on both success and failure, so the loading indicator never stays on.
            isLoadingState.value = false
        }
    }
}
