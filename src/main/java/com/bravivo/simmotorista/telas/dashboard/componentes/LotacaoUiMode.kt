/*
 * Lists three UI modes to choose from: PADRAO, MODERNO and TATICO.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

enum class LotacaoUiMode { PADRAO, MODERNO, TATICO }
