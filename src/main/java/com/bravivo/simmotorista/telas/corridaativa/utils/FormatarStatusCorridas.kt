/*
 * Turns a ride status code into a Portuguese display label, matching case-insensitively.
 */
package com.bravivo.simmotorista.telas.corridaativa.utils

import android.content.Context

fun formatarStatusCorridas(status: String?,context: Context): String {

    // A null status skips uppercasing and falls to the unknown label; for example, "em_curso"
    // becomes "EM_CURSO" and yields "Em Curso".
    return when (status?.uppercase()) {
        "AGUARDANDO_MOTORISTA" -> "Aguardando Motorista"
        "MOTORISTA_A_CAMINHO" -> "Motorista a Caminho"
        "EM_CURSO" -> "Em Curso"
        "AGUARDANDO_PASSAGEIROS" -> "Aguardando Passageiros"
        "CONCLUIDA" -> "Concluída"
        "CANCELADA" -> "Cancelada"
        "CANCELADA_MOTORISTA" -> "Cancelada (Motorista)"
        "EM_ROTA_COLETA" -> "Em Rota de Coleta"
        else -> "Status Desconhecido"
    }
}
