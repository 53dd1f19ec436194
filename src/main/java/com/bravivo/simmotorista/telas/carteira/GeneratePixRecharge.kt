/*
 * Requests a PIX charge for the driver and amount, storing the result in pixData only when it
 * carries a payload and otherwise showing an error toast, with isLoadingPix raised meanwhile.
 */
package com.bravivo.simmotorista.telas.carteira

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun generatePixRecharge(
    motoristaId: String,
    valor: Double,
    context: Context,
    isLoadingPix: MutableState<Boolean>,
    pixData: MutableState<PixResponse?>
) {
    isLoadingPix.value = true

    val resultPix = gerarPixAsaas(motoristaId, valor)
    if (resultPix?.payload != null) {
        pixData.value = resultPix
    } else {
        Toast.makeText(context, "Erro ao gerar PIX", Toast.LENGTH_SHORT).show()
    }
    isLoadingPix.value = false
}
