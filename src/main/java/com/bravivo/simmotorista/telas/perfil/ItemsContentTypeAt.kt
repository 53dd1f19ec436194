/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package com.bravivo.simmotorista.telas.perfil

class ItemsContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
