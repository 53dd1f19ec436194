/*
 * Describes one reservation as a serializable record: its id, name and boarding status, plus an
 * optional boarding position, photo URL and seat count.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded, a missing vagas_reservadas key gives 1 seat, but an explicit null stays null.
 */
@Serializable
data class ReservaLotacao(
    val id: String,
    val nome: String,
    val status_embarque: String,
    
    // Mapeia as chaves lat_embarque / lng_embarque
    @SerialName("lat_embarque") 
    val latitude_embarque: Double? = null,
    
    @SerialName("lng_embarque") 
    val longitude_embarque: Double? = null,
    
    val foto_url: String? = null,
    
    @SerialName("vagas_reservadas")
    val vagas: Int? = 1
)
