package com.bravivo.simmotorista.utils

/**
 * Corridas que os pop-ups não devem mais mostrar (o motorista já abriu ou aceitou a corrida).
 */
object RideManager {
    /**
     * Each add or contains call locks the set; iterating it needs a manual synchronized block on
     * the set.
     */
    val ridesToIgnoreForPopup: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    fun ignoreRide(id: String) {
        ridesToIgnoreForPopup.add(id)
    }
}
