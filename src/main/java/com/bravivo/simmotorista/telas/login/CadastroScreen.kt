/*
 * Driver sign-up form. Every field, choice and picked image Uri is its own remembered state, and
 * the Cadastrar button passes all of these holders to RegistrationSignUpAction, then calls the
 * result with a coroutine scope. State and city lists come from the IBGE localidades API. States
 * load once on entry; each state choice clears the chosen city and reloads the cities. isLoading
 * swaps the button for a spinner and errorMessage appears above it. This screen sets both before
 * the action runs and also passes them to it.
 */
package com.bravivo.simmotorista.telas.login

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bravivo.simmotorista.telas.afiliados.LegalContent
import com.bravivo.simmotorista.utils.GlobalConfig
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.serialization.json.Json

/**
 * Tela de cadastro do motorista: dados, veículo, estado e cidade do IBGE, as cinco imagens e os
 * termos; "Cadastrar" roda o RegistrationSignUpAction.
 */
@Composable
fun CadastroScreen(onNavigateToLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nomeCompleto = remember { mutableStateOf("") }
    val cpfRaw = remember { mutableStateOf("") }
    val phoneRaw = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val placaVeiculo = remember { mutableStateOf("") }
    val marcaVeiculo = remember { mutableStateOf("") }
    val modeloVeiculo = remember { mutableStateOf("") }
    val corVeiculo = remember { mutableStateOf("") }
    val anoVeiculo = remember { mutableStateOf("") }
    // Defaults to CARRO; the chips below store either CARRO or MOTO.
    val tipoVeiculoCadastro = remember { mutableStateOf("CARRO") }
    val codigoIndicacao = remember { mutableStateOf("") }
    val estados = remember { mutableStateOf<List<IBGEState>>(emptyList()) }
    val cidades = remember { mutableStateOf<List<IBGECity>>(emptyList()) }
    val estadoSelecionado = remember { mutableStateOf<IBGEState?>(null) }
    val cidadeSelecionadaIBGE = remember { mutableStateOf<IBGECity?>(null) }
    val profileImageUri = remember { mutableStateOf<Uri?>(null) }
    val cnhFrenteUri = remember { mutableStateOf<Uri?>(null) }
    val cnhVersoUri = remember { mutableStateOf<Uri?>(null) }
    val vehicleDocImageUri = remember { mutableStateOf<Uri?>(null) }
    val vehicleImageUri = remember { mutableStateOf<Uri?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }

    // Runs once per composition of the screen.
    LaunchedEffect(Unit) {
        try {
            // Sorted by name for the dropdown. On failure the list stays empty and the selector
            // offers no items.
            estados.value = buscarIbge<IBGEState>("estados").sortedBy { it.nome }
        } catch (e: Exception) { Log.e("Cadastro", "Erro ao buscar estados: ${e.message}") }
    }
    // Keyed on the chosen state; the initial null returns early, so no city request is made before
    // a state is picked.
    LaunchedEffect(estadoSelecionado.value) {
        val uf = estadoSelecionado.value?.sigla ?: return@LaunchedEffect
        // Cleared before the fetch, so a city from the previously chosen state cannot remain
        // selected.
        cidadeSelecionadaIBGE.value = null
        try {
            // The path uses the state's sigla; for example, sigla SP requests
            // estados/SP/municipios.
            cidades.value = buscarIbge<IBGECity>("estados/$uf/municipios").sortedBy { it.nome }
        } catch (e: Exception) { Log.e("Cadastro", "Erro ao buscar cidades: ${e.message}") }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Criar conta", style = MaterialTheme.typography.headlineMedium)
        Campo("Nome completo", nomeCompleto)
        // Only digits are kept, capped at 11; pasting "123.456.789-09" stores "12345678909".
        OutlinedTextField(
            cpfRaw.value, { cpfRaw.value = it.filter(Char::isDigit).take(11) }, label = { Text("CPF") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth()
        )
        // The stored value stays raw digits, capped at 11. The formatted look comes only from
        // PhoneMaskTransformation at display time.
        OutlinedTextField(
            phoneRaw.value, { phoneRaw.value = it.filter(Char::isDigit).take(11) }, label = { Text("Telefone") },
            visualTransformation = PhoneMaskTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth()
        )
        Campo("E-mail", email)
        OutlinedTextField(
            password.value, { password.value = it }, label = { Text("Senha") },
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        // The button label shows "nome (sigla)" of the chosen state, while menu items show just
        // the name.
        Seletor("Estado", estadoSelecionado.value?.let { "${it.nome} (${it.sigla})" }, estados.value, { it.nome }) {
            estadoSelecionado.value = it
        }
        // The city menu lists whatever cidades currently holds for the chosen state.
        Seletor("Cidade", cidadeSelecionadaIBGE.value?.nome, cidades.value, { it.nome }) { cidadeSelecionadaIBGE.value = it }
        Campo("Placa", placaVeiculo)
        Campo("Marca", marcaVeiculo)
        Campo("Modelo", modeloVeiculo)
        Campo("Cor", corVeiculo)
        Campo("Ano", anoVeiculo)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair is a stored code and its visible label; the chip whose code matches the
            // state is shown selected.
            listOf("CARRO" to "Carro", "MOTO" to "Moto").forEach { (valor, rotulo) ->
                FilterChip(tipoVeiculoCadastro.value == valor, { tipoVeiculoCadastro.value = valor }, label = { Text(rotulo) })
            }
        }
        Campo("Código de indicação", codigoIndicacao)
        // Each of the five pickers writes its own Uri state, which the sign-up action receives.
        SeletorImagem("Foto de perfil", profileImageUri)
        SeletorImagem("CNH (frente)", cnhFrenteUri)
        SeletorImagem("CNH (verso)", cnhVersoUri)
        SeletorImagem("Documento do veículo", vehicleDocImageUri)
        SeletorImagem("Foto do veículo", vehicleImageUri)
        Text("Termos de parceria", style = MaterialTheme.typography.titleMedium)
        // The terms box has its own scroll inside the page's scroll. heightIn(max = 200.dp) gives
        // it the bounded height that nested vertical scrolling needs.
        Box(Modifier.fillMaxWidth().heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
            Text(LegalContent.TERMS_OF_PARTNERSHIP, style = MaterialTheme.typography.bodySmall)
        }
        errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While loading, the button is replaced by the spinner, so a second tap cannot start
        // another sign-up.
        if (isLoading.value) {
            CircularProgressIndicator()
        } else {
            // The old error is cleared and loading is set before launching, so the spinner shows
            // at once.
            Button(onClick = {
                errorMessage.value = null
                isLoading.value = true
                // supervisorScope: um upload que falha cai no catch da ação em vez de cancelar o escopo da tela
                scope.launch {
                    supervisorScope {
                        // RegistrationSignUpAction is built from all the form state holders, then
                        // called with the supervisorScope's CoroutineScope as its argument.
                        RegistrationSignUpAction(
                            FirebaseAuth.getInstance(), FirebaseFirestore.getInstance(), onNavigateToLogin, email, password, context,
                            profileImageUri, cnhFrenteUri, cnhVersoUri, vehicleDocImageUri, vehicleImageUri, codigoIndicacao,
                            nomeCompleto, cpfRaw, phoneRaw, placaVeiculo, marcaVeiculo, modeloVeiculo, corVeiculo, anoVeiculo,
                            cidadeSelecionadaIBGE, estadoSelecionado, tipoVeiculoCadastro, errorMessage, isLoading
                        )(this)
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Cadastrar") }
        }
        // Available whether or not a sign-up is in progress.
        TextButton(onClick = onNavigateToLogin) { Text("Já tenho conta") }
    }
}

/** Lista do serviço de localidades do IBGE, no endereço das configurações. */
private suspend inline fun <reified T> buscarIbge(caminho: String): List<T> {
    // A new client is created for each request. JSON decoding ignores unknown keys, so extra
    // fields in IBGE responses do not fail the decode.
    val client = HttpClient(Android) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }
    try {
        // The path is appended to GlobalConfig.ibgeUrl. body() decodes into List<T>, which is why
        // T is reified and the function is inline.
        return client.get("${GlobalConfig.ibgeUrl}/api/v1/localidades/$caminho").body()
    } finally {
        // Closing in finally releases the client whether the request succeeds or throws.
        client.close()
    }
}

/**
 * Full-width single text field bound two-way to a String state.
 */
@Composable
private fun Campo(rotulo: String, estado: MutableState<String>) {
    OutlinedTextField(estado.value, { estado.value = it }, label = { Text(rotulo) }, modifier = Modifier.fillMaxWidth())
}

/**
 * Generic dropdown: escolhido is the already formatted label of the current choice, and nome gives
 * each item's menu text.
 */
@Composable
private fun <T> Seletor(rotulo: String, escolhido: String?, itens: List<T>, nome: (T) -> String, onEscolha: (T) -> Unit) {
    // Open state is remembered per selector, so the Estado and Cidade menus open independently.
    val aberto = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { aberto.value = true }, modifier = Modifier.fillMaxWidth()) {
            // With no choice yet, the label ends with "selecione".
            Text("$rotulo: ${escolhido ?: "selecione"}")
        }
        // Dismissing closes the menu without changing the choice; picking an item calls onEscolha,
        // then closes it.
        DropdownMenu(aberto.value, { aberto.value = false }) {
            itens.forEach { item ->
                DropdownMenuItem(text = { Text(nome(item)) }, onClick = { onEscolha(item); aberto.value = false })
            }
        }
    }
}

/** Botão que abre o seletor de imagens e guarda o Uri escolhido. */
@Composable
private fun SeletorImagem(rotulo: String, uri: MutableState<Uri?>) {
    // A cancelled picker returns null, which keeps the previously chosen image.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { escolhido ->
        if (escolhido != null) uri.value = escolhido
    }
    OutlinedButton(onClick = { launcher.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
        // Shows only whether an image was chosen, not which one.
        Text("$rotulo: ${if (uri.value == null) "escolher" else "escolhida"}")
    }
}
