/*
 * Applies a realtime payload to the boarding list according to its tipo field, then emits the
 * matching UI event.
 */
package com.bravivo.simmotorista.telas.corridaativa

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

suspend fun DetalhesCorridaViewModel.emitirEventoObservacao(payload: JsonObject) {
    val tipo = payload["tipo"]?.jsonPrimitive?.content

    // A payload with any other tipo, or with no tipo, changes nothing.
    if (tipo == "PASSAGEIRO_EMBARCOU") {
        val pId = payload["passageiro_id"]?.jsonPrimitive?.content ?: ""
        val pNome = payload["passageiro_nome"]?.jsonPrimitive?.content ?: "Passageiro"
        // A missing passageiro_id becomes an empty id, so it matches only an entry whose id is
        // also empty. With no match, neither the update nor the event happens.
        val index = embarquesStateList.indexOfFirst { it.passageiroId == pId }
        if (index != -1) {
            val itemAtual = embarquesStateList[index]
            // Marca o passageiro como embarcado
            embarquesStateList[index] = itemAtual.copy(statusEmbarque = "EMBARCADO")
            _eventos.emit(CorridaEvent.NovaReserva(pNome, itemAtual.vagasReservadas))
        }
    } else if (tipo == "PASSAGEIRO_CANCELOU") {
        val pId = payload["passageiro_id"]?.jsonPrimitive?.content ?: ""
        val pNome = payload["passageiro_nome"]?.jsonPrimitive?.content ?: "Passageiro"
        val index = embarquesStateList.indexOfFirst { it.passageiroId == pId }
        if (index != -1) {
            embarquesStateList.removeAt(index)
            _eventos.emit(CorridaEvent.ReservaCancelada(pNome))
            // If the cancelled passenger was the current target, the target is cleared.
            if (passageiroAlvoId == pId) definirProximoAlvo(null)
        }
    }
}
