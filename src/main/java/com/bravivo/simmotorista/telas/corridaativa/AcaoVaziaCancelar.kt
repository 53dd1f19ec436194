package com.bravivo.simmotorista.telas.corridaativa

/**
 * A cancel action that does nothing, for callers that need a callback.
 */
private object AcaoVaziaCancelar : () -> Unit {
    override fun invoke() {}
}
