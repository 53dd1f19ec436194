package com.bravivo.simmotorista

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle

import com.bravivo.simmotorista.utils.RideManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun checkCorridaPopUp(
    currentRoute: String?,
    scope: CoroutineScope,
    lifecycleState: State<Lifecycle.State>,
    corridaLotadaPopUp: MutableState<Map<String, Any>?>,
    lastAwaitingCorridaData: MutableState<Map<String, Any>?>,
    isPopUpDismissedManually: MutableState<Boolean>,
    idCorridaNotificadaPorSom: MutableState<String?>,
    context: Context
) {
    // Só tenta mostrar se a activity estiver em primeiro plano e não estivermos vendo detalhes
    if (lifecycleState.value != Lifecycle.State.RESUMED ||
        (currentRoute?.contains("detalhesCorrida") == true)) {
        // Leaving the foreground or opening ride details hides the pop-up but keeps the sound and
        // dismissal flags, so returning later shows it again without sound.
        corridaLotadaPopUp.value = null
        return
    }
    val lastAwaiting = lastAwaitingCorridaData.value
    if (lastAwaiting != null) {
        // Assumes the map always holds a String "id"; a missing or non-String value throws here.
        val currentId = lastAwaiting["id"] as String
        // Se esta corrida deve ser ignorada pelo pop-up, desliga imediatamente
        if (currentId in RideManager.ridesToIgnoreForPopup) {
            corridaLotadaPopUp.value = null
            return
        }
        if (!isPopUpDismissedManually.value) {
            // A manual dismissal blocks every ride until the awaiting data becomes null, not just
            // the dismissed one.
            corridaLotadaPopUp.value = lastAwaitingCorridaData.value
            // Toca o som apenas se for uma corrida nova que ainda não foi notificada
            if (idCorridaNotificadaPorSom.value != currentId) {
                idCorridaNotificadaPorSom.value = currentId
                scope.launch { playNotificationSound(context) }
            }
        }
    } else {
        // Only an empty awaiting state resets the flags, so the next ride sounds again and can be
        // shown.
        corridaLotadaPopUp.value = null
        idCorridaNotificadaPorSom.value = null
        isPopUpDismissedManually.value = false
    }
}
