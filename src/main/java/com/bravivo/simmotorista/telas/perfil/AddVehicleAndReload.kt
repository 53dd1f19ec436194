/*
 * Adds one vehicle under the driver's veiculos subcollection, then re-reads the whole
 * subcollection into the shared list and closes the dialog. Each step awaits the previous one, so
 * a failed write leaves the list and dialog unchanged.
 */
package com.bravivo.simmotorista.telas.perfil

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal class AddVehicleAndReload(
    private val db: FirebaseFirestore,
    private val targetId: String,
    private val newVehicle: Map<String, Any>,
    private val veiculos: MutableState<List<Map<String, Any>>?>,
    private val showAddVehicleDialog: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        db.collection("motoristas").document(targetId)
            .collection("veiculos").add(newVehicle).await()
        // Recarregar veículos
        val snapshot = db.collection("motoristas").document(targetId)
            .collection("veiculos").get().await()
        // Each entry gains its document id under "id", replacing any stored "id" field.
        veiculos.value = snapshot.documents.mapNotNull { doc ->
            doc.data?.plus("id" to doc.id)
        }
        showAddVehicleDialog.value = false
    }
}
