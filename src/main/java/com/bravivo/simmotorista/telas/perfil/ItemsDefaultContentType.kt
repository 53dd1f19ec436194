/*
 * Content-type function that returns null for every item.
 */
package com.bravivo.simmotorista.telas.perfil

object ItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
