package com.bravivo.simmotorista.telas.carteira

// Maps a lazy-list index to the key of the item at that index
class WalletItemsKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
