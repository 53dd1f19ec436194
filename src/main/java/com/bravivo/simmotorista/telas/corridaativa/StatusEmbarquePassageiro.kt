/*
 * Defines string constants for each passenger boarding status; each value is spelled exactly like
 * its name.
 */
package com.bravivo.simmotorista.telas.corridaativa

object StatusEmbarquePassageiro {
    /**
     * As const vals these are inlined at each use, so changing a value changes every comparison
     * built on it.
     */
    const val AGUARDANDO = "AGUARDANDO"
    const val BUSCANDO = "BUSCANDO"
    const val PROXIMO_EMBARQUE = "PROXIMO_EMBARQUE"
    const val A_BORDO_VIAGEM_FINAL = "A_BORDO_VIAGEM_FINAL"
    const val EMBARCADO = "EMBARCADO"
    const val VIAGEM_CANCELADA = "VIAGEM_CANCELADA"
    const val VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO = "VIAGEM_CONCLUIDA_AGUARDANDO_AVALIACAO"
    const val VIAGEM_CONCLUIDA_PASSAGEIRO = "VIAGEM_CONCLUIDA_PASSAGEIRO"
    const val MOTORISTA_AVALIOU_PASSAGEIRO = "MOTORISTA_AVALIOU_PASSAGEIRO"
}
