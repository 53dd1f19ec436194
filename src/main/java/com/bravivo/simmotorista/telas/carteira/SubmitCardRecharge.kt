package com.bravivo.simmotorista.telas.carteira

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableState

/**
 * Sets the loading flag, charges the card, then opens the bank page or shows a toast, and finally
 * clears the flag.
 */
internal suspend fun submitCardRecharge(
    motoristaId: String,
    context: Context,
    isLoadingCard: MutableState<Boolean>,
    validadeCard: MutableState<String>,
    valorCard: MutableState<String>,
    nomeCard: MutableState<String>,
    numeroCard: MutableState<String>,
    cvvCard: MutableState<String>,
    isDebitoCard: MutableState<Boolean>
) {
    // Set before parsing so the form shows as busy at once. Every path below, including the early
    // return, clears it again.
    isLoadingCard.value = true

    // Expiry is entered as MM/YY; the year is expanded to four digits
    val mes = validadeCard.value.take(2)
    // Only the first and last two characters are read, so any separator between month and year is
    // ignored.
    val ano = "20" + validadeCard.value.takeLast(2)

    // A value that doesn't read as a number (blank, or with a thousands separator) is refused as
    // invalid data, and the flag is cleared.
    val valor = valorCard.value.replace(",", ".").toDoubleOrNull() ?: run {
        Toast.makeText(context, "Erro no pagamento. Verifique os dados.", Toast.LENGTH_SHORT).show()
        isLoadingCard.value = false
        return
    }

    // Fields are positional, and mes and ano stay strings. For example, "08/27" gives mes "08" and
    // ano "2027".
    val request = CardRequest(
        motoristaId,
        valor,
        nomeCard.value,
        numeroCard.value,
        mes,
        ano,
        cvvCard.value,
        isDebitoCard.value
    )

    // The loading flag stays set for the whole backend round trip.
    val response = pagarCartaoAsaas(request)
    // Both a null response and success = false count as failure.
    if (response?.success == true) {
        // A debit with a returned bank URL opens it in a Custom Tab instead of showing a toast.
        if (isDebitoCard.value && response.bankUrl != null) {
            CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(response.bankUrl))
        } else {
            Toast.makeText(context, "Pagamento em processamento!", Toast.LENGTH_LONG).show()
        }
    } else {
        Toast.makeText(context, "Erro no pagamento. Verifique os dados.", Toast.LENGTH_SHORT).show()
    }
    isLoadingCard.value = false
}
