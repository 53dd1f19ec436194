package com.bravivo.simmotorista.telas.carteira

// Default key selector for the lazy list: no key for any item
object WalletItemsNullKey : (Any?) -> Nothing? {
    /**
     * With a null key, the lazy list keys each item by its position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
