/*
 * Shows a driver's profile built from two backends: the Firestore document motoristas/{uid} with
 * its veiculos subcollection, and the Supabase table historico_corridas. One LaunchedEffect loads
 * all three into remembered states, and the LazyColumn draws from those states. The photo and
 * document pickers upload through SupabaseStorageHelper and then re-read the Firestore document,
 * so the header reflects the change. Saving PIX, choosing a vehicle and adding a vehicle are
 * delegated to helpers that receive the same MutableStates and coroutine scope, so they update the
 * screen by writing those states.
 */
package com.bravivo.simmotorista.telas.perfil

import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.bravivo.simmotorista.network.SupabaseClient
import com.bravivo.simmotorista.network.SupabaseStorageHelper
import com.bravivo.simmotorista.telas.admin.CircleAvatar
import com.bravivo.simmotorista.telas.corridaativa.formatCurrency
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Perfil do motorista: dados do Firestore, chave PIX, veículos, foto e documentos, histórico e atalhos.
 */
@Composable
fun PerfilScreen(navController: NavHostController) {
    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The uid is captured once per composition, so a later change of signed-in user does not
    // reload this screen. With no user it is the empty string, and the Firestore reads below still
    // use it as a document id.
    val targetId = remember { auth.currentUser?.uid ?: "" }

    val motoristaData = remember { mutableStateOf<Map<String, Any>?>(null) }
    val veiculos = remember { mutableStateOf<List<Map<String, Any>>?>(null) }
    val historico = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val chavePix = remember { mutableStateOf("") }
    val isEditingPix = remember { mutableStateOf(false) }
    val isSavingPix = remember { mutableStateOf(false) }
    val showAddVehicleDialog = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    val fotoUri = remember { mutableStateOf<Uri?>(null) }
    val marca = remember { mutableStateOf("") }
    val modelo = remember { mutableStateOf("") }
    val placa = remember { mutableStateOf("") }
    val cor = remember { mutableStateOf("") }
    val ano = remember { mutableStateOf("") }
    val tipoVeiculoDialog = remember { mutableStateOf("CARRO") }
    val docType = remember { mutableStateOf("cnh") }

    // Keyed on targetId, this runs once on entry. The Firestore reads come first and run in order.
    // Only the Supabase history is wrapped in try, so a history failure is logged and leaves
    // historico as its initial empty list.
    LaunchedEffect(targetId) {
        motoristaData.value = db.collection("motoristas").document(targetId).get().await().data
        // A missing document leaves motoristaData null. A missing or non-string chavePix becomes
        // "", which the PIX row shows as "não cadastrada".
        chavePix.value = motoristaData.value?.get("chavePix") as? String ?: ""
        // Each vehicle map gets its Firestore document id under "id", which idDoItem later uses as
        // the list key. Documents whose data is null are dropped.
        veiculos.value = db.collection("motoristas").document(targetId).collection("veiculos").get().await()
            .documents.mapNotNull { doc -> doc.data?.plus("id" to doc.id) }
        try {
            historico.value = SupabaseClient.client.from("historico_corridas")
                .select { filter { eq("motorista_id", targetId) } }
                .decodeList<JsonObject>()
                .map { row -> row.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }.toMap() }
                .sortedWith(ConcluidaEmDescendingComparator<Any>())
        } catch (e: Exception) { Log.e("PerfilMotorista", "Erro histórico: ${e.message}") }
    }

    // A null uri means the picker was cancelled, and nothing happens. A null upload result shows a
    // toast. Any other result triggers a reload of the whole Firestore document, so the header
    // picks up the new photo.
    val fotoPerfilPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            if (SupabaseStorageHelper.uploadProfileImage(context, targetId, uri) != null) {
                motoristaData.value = db.collection("motoristas").document(targetId).get().await().data
            } else Toast.makeText(context, "Erro ao enviar a foto", Toast.LENGTH_SHORT).show()
        }
    }
    // docType is read when the picked file arrives. It is set by the CNH and CRLV buttons just
    // before they launch the picker, and that ordering decides which document type the upload is
    // tagged with.
    val documentoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            if (SupabaseStorageHelper.uploadDocument(context, targetId, uri, docType.value) != null) {
                motoristaData.value = db.collection("motoristas").document(targetId).get().await().data
            } else Toast.makeText(context, "Erro ao enviar o documento", Toast.LENGTH_SHORT).show()
        }
    }
    // Only the chosen Uri is kept here. The upload happens when the add-vehicle dialog is saved.
    val fotoVeiculoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        fotoUri.value = uri
    }

    // dados is null until the first load finishes, which is why every read from it below uses ?.
    // with a fallback.
    val dados = motoristaData.value
    val listaVeiculos = veiculos.value ?: emptyList()
    val listaHistorico = historico.value
    // idDoItem casts the item to a map and returns the string form of its "id" entry. It is passed
    // with each list to ItemsKeyAt.
    val idDoItem: (Any?) -> Any = { (it as Map<*, *>)["id"].toString() }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row {
                CircleAvatar(dados?.get("nome") as? String ?: "")
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(dados?.get("nome") as? String ?: "Motorista", style = MaterialTheme.typography.titleLarge)
                    Text("Foto: ${dados?.get("fotoUrl") as? String ?: "sem foto"}", style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { fotoPerfilPicker.launch("image/*") }) { Text("Trocar foto") }
                OutlinedButton(onClick = { docType.value = "cnh"; documentoPicker.launch("image/*") }) { Text("Enviar CNH") }
                OutlinedButton(onClick = { docType.value = "crlv"; documentoPicker.launch("image/*") }) { Text("Enviar CRLV") }
            }
            (dados?.get("documentos") as? Map<*, *>)?.let { Text("Documentos enviados: ${it.keys.joinToString()}") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { navController.navigate("afiliados") }) { Text("Central do Afiliado") }
                TextButton(onClick = { navController.navigate("franquia") }) { Text("Painel do Gerente") }
                // Signing out pops the entire graph, including its start, before showing login, so
                // Back cannot return to this profile.
                TextButton(onClick = {
                    auth.signOut()
                    navController.navigate("login") { popUpTo(navController.graph.id) { inclusive = true } }
                }) { Text("Sair") }
            }
            HorizontalDivider()
        }
        item {
            if (isEditingPix.value) {
                OutlinedTextField(chavePix.value, { chavePix.value = it }, label = { Text("Chave PIX") }, modifier = Modifier.fillMaxWidth())
                // While saving, a spinner replaces the button. salvarChavePix receives the saving,
                // key and editing states, so it is the one that leaves editing mode.
                if (isSavingPix.value) CircularProgressIndicator()
                else Button(onClick = {
                    scope.launch { salvarChavePix(db, targetId, context, isSavingPix, chavePix, isEditingPix) }
                }) { Text("Salvar PIX") }
            } else {
                Row {
                    Text("PIX: ${chavePix.value.ifEmpty { "não cadastrada" }}", modifier = Modifier.weight(1f))
                    TextButton(onClick = { isEditingPix.value = true }) { Text("Editar PIX") }
                }
            }
            HorizontalDivider()
        }
        item {
            // The active vehicle is read from fields on the driver document, not from the veiculos
            // list. A missing marca shows "-", and the other missing fields show blank.
            Text("Veículo ativo: ${dados?.get("marca") ?: "-"} ${dados?.get("modelo") ?: ""} • ${dados?.get("placa") ?: ""} (${dados?.get("tipo_veiculo") ?: ""})")
            Row {
                Text("Meus veículos", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { showAddVehicleDialog.value = true }) { Text("Adicionar veículo") }
            }
        }
        items(
            count = listaVeiculos.size,
            key = ItemsKeyAt(idDoItem, listaVeiculos),
            contentType = ItemsContentTypeAt(ItemsDefaultContentType, listaVeiculos)
        ) { i ->
            val veiculo = listaVeiculos[i]
            // SaveVehicleAction receives motoristaData, the same state the "Veículo ativo" line
            // reads.
            ListItem(
                headlineContent = { Text("${veiculo["marca"]} ${veiculo["modelo"]}") },
                supportingContent = { Text("${veiculo["placa"]} • ${veiculo["cor"]} • ${veiculo["ano"]} • ${veiculo["tipo_veiculo"]}") },
                trailingContent = {
                    TextButton(onClick = SaveVehicleAction(scope, veiculo, db, targetId, motoristaData)) { Text("Usar este") }
                }
            )
        }
        item {
            HorizontalDivider()
            Text("Histórico de corridas", style = MaterialTheme.typography.titleMedium)
        }
        items(
            count = listaHistorico.size,
            key = ItemsKeyAt(idDoItem, listaHistorico),
            contentType = ItemsContentTypeAt(ItemsDefaultContentType, listaHistorico)
        ) { i ->
            val corrida = listaHistorico[i]
            ListItem(
                headlineContent = { Text("${corrida["origem"]} → ${corrida["destino"]}") },
                supportingContent = { Text("${corrida["concluida_em"] ?: corrida["cancelada_em"] ?: ""} • ${corrida["status"]} • ${formatCurrency((corrida["valor_total"] as? String)?.toDoubleOrNull())}") }
            )
        }
    }

    // The field states live at screen level, so closing with Cancelar or an outside tap keeps what
    // was typed for the next time the dialog opens.
    if (showAddVehicleDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddVehicleDialog.value = false },
            title = { Text("Novo veículo") },
            text = {
                Column {
                    OutlinedTextField(marca.value, { marca.value = it }, label = { Text("Marca") })
                    OutlinedTextField(modelo.value, { modelo.value = it }, label = { Text("Modelo") })
                    OutlinedTextField(placa.value, { placa.value = it }, label = { Text("Placa") })
                    OutlinedTextField(cor.value, { cor.value = it }, label = { Text("Cor") })
                    OutlinedTextField(ano.value, { ano.value = it }, label = { Text("Ano") })
                    Row {
                        // Each pair maps the stored value to its label. tipoVeiculoDialog starts
                        // as "CARRO".
                        listOf("CARRO" to "Carro", "MOTO" to "Moto").forEach { (valor, rotulo) ->
                            FilterChip(tipoVeiculoDialog.value == valor, { tipoVeiculoDialog.value = valor }, label = { Text(rotulo) })
                        }
                    }
                    // Salvar veículo stays disabled until a photo is chosen here.
                    OutlinedButton(onClick = { fotoVeiculoPicker.launch("image/*") }) {
                        Text(if (fotoUri.value == null) "Escolher foto" else "Foto escolhida")
                    }
                }
            },
            confirmButton = {
                if (isUploading.value) CircularProgressIndicator()
                else Button(enabled = fotoUri.value != null, onClick = {
                    scope.launch {
                        // addVehicleUpload receives the form states and a callback. For each
                        // vehicle it passes back, the callback launches a new coroutine that
                        // builds an AddVehicleAndReload with the vehicle list and dialog flag,
                        // then invokes it. Failures are logged, and the dialog state is left as it
                        // was.
                        addVehicleUpload(context, { veiculo ->
                            scope.launch {
                                try { AddVehicleAndReload(db, targetId, veiculo, veiculos, showAddVehicleDialog)() }
                                catch (e: Exception) { Log.e("PerfilMotorista", "Erro ao adicionar veículo: ${e.message}") }
                            }
                        }, isUploading, fotoUri, targetId, marca, modelo, placa, cor, ano, tipoVeiculoDialog)
                    }
                }) { Text("Salvar veículo") }
            },
            dismissButton = { TextButton(onClick = { showAddVehicleDialog.value = false }) { Text("Cancelar") } }
        )
    }
}
