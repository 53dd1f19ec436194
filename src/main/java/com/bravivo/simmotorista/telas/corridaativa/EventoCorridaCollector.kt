package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/**
 * EventoCorridaCollector – repassa cada payload do broadcast "evento_corrida" ao view model.
 */
class EventoCorridaCollector(
    private val model: DetalhesCorridaViewModel
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        // Each payload is fully handled before the next one is collected.
        model.emitirEventoObservacao(value)
    }
}
