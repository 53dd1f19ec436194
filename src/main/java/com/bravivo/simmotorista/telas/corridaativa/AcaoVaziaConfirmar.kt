/*
 * Confirm action that does nothing when invoked, for dialog callbacks.
 */
package com.bravivo.simmotorista.telas.corridaativa

internal object AcaoVaziaConfirmar : () -> Unit {
    override fun invoke() {}
}
