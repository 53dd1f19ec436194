/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.bravivo.simmotorista.telas.perfil

class ItemsKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
