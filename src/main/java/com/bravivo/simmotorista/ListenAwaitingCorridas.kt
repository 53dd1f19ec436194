/*
 * Watches the signed-in driver's Firestore rides in LOTADA or AGUARDANDO_MOTORISTA status and
 * turns each snapshot into pop-up state. The extension starts runCorridaPopUpWatcher in the
 * receiver scope with the same shared MutableState objects, then registers a listener that hands
 * each result to onAwaitingCorridaSnapshot, which writes lastAwaitingCorridaData,
 * isPopUpDismissedManually and corridaLotadaPopUp for the caller.
 */
package com.bravivo.simmotorista

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.bravivo.simmotorista.utils.RideManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.listenAwaitingCorridas(
    currentUser: FirebaseUser?,
    db: FirebaseFirestore,
    currentRoute: String?,
    lastAwaitingCorridaData: MutableState<Map<String, Any>?>,
    isPopUpDismissedManually: MutableState<Boolean>,
    corridaLotadaPopUp: MutableState<Map<String, Any>?>
) {
    // Without a signed-in user, neither the watcher nor the listener starts.
    val userId = currentUser?.uid ?: return
    launch {
        runCorridaPopUpWatcher(
            userId = userId,
            currentRoute = currentRoute,
            lastAwaitingCorridaData = lastAwaitingCorridaData,
            isPopUpDismissedManually = isPopUpDismissedManually,
            corridaLotadaPopUp = corridaLotadaPopUp
        )
    }
    db.collection("corridas")
        .whereEqualTo("motoristaId", userId)
        .whereIn("status", listOf("LOTADA", "AGUARDANDO_MOTORISTA"))
        .addSnapshotListener { snapshot, e ->
            onAwaitingCorridaSnapshot(
                currentRoute = currentRoute,
                lastAwaitingCorridaData = lastAwaitingCorridaData,
                isPopUpDismissedManually = isPopUpDismissedManually,
                corridaLotadaPopUp = corridaLotadaPopUp,
                snapshot = snapshot,
                e = e
            )
        }
}

private fun onAwaitingCorridaSnapshot(
    currentRoute: String?,
    lastAwaitingCorridaData: MutableState<Map<String, Any>?>,
    isPopUpDismissedManually: MutableState<Boolean>,
    corridaLotadaPopUp: MutableState<Map<String, Any>?>,
    snapshot: QuerySnapshot?,
    e: FirebaseFirestoreException?
) {
    // Only the first matching document counts; an empty snapshot or an error leaves all state
    // unchanged.
    if (snapshot != null && !snapshot.isEmpty) {
        val doc = snapshot.documents.first()
        val rideId = doc.id
        val status = doc.getString("status") ?: ""

        if (RideManager.ridesToIgnoreForPopup.contains(rideId)) return
        if (status == "EM_ANDAMENTO" || status == "EM_ROTA_FINAL") return

        // The ride's own screen is already open, so no pop-up is needed
        val shouldHidePopUp = currentRoute?.contains(rideId) ?: false
        // currentRoute is the value passed when listening began, so a route like
        // "detalhesCorrida/abc" clears the pop-up for ride abc.
        if (!shouldHidePopUp) {
            // A new ride id resets the dismiss flag, while a repeat of the same ride keeps a
            // dismissed pop-up hidden.
            if (rideId != lastAwaitingCorridaData.value?.get("id")) {
                isPopUpDismissedManually.value = false
            }
            // The stored map carries the document id under "id", which the check above compares on
            // the next snapshot.
            lastAwaitingCorridaData.value = doc.data?.plus("id" to rideId)
        } else {
            corridaLotadaPopUp.value = null
        }
    }
}
