/*
 * Cancel action that does nothing when invoked, for dialog callbacks.
 */
package com.bravivo.simmotorista.telas.corridaativa

internal object AcaoVaziaCancelar : () -> Unit {
    override fun invoke() {}
}
