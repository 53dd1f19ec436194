/*
 * Supplies fixed Compose content for slot parameters: texts, icons, a drag handle and a
 * star-and-label row. Each piece is a composable lambda kept in a val of a single object, so every
 * read returns the same lambda instance. Callers pass these lambdas into slots of other
 * composables. Those that read MaterialTheme take their colors from whatever theme is active where
 * the lambda runs, not where it was defined. No state is shared between them.
 */
package com.bravivo.simmotorista.telas.dashboard.componentes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Being an object, its vals are created once on first access and then reused, so no lambda is
 * rebuilt when a caller recomposes.
 */
internal object NovaCorridaSlots {
  internal val novaCorridaText: @Composable () -> Unit = {
    Text("NOVA CORRIDA")
  }

  /**
   * A null contentDescription makes screen readers skip this icon, unlike fecharIcon and
   * selecionarNoMapaIcon, which give spoken labels.
   */
  internal val novaCorridaIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Add, contentDescription = null)
  }

  /**
   * The opt-in is needed because BottomSheetDefaults.DragHandle is marked with
   * ExperimentalMaterial3Api.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  internal val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
      
  }

  internal val fecharIcon: @Composable () -> Unit = {
              Icon(Icons.Filled.Close, contentDescription = "Fechar")
            
  }

  /**
   * Fixed at 16.dp so it stays small next to text, and tinted with the primary color read at call
   * time.
   */
  internal val lotacaoIcon: @Composable () -> Unit = {
                                        Icon(
                                            imageVector = Icons.Filled.DirectionsBus,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp),
                                            tint = MaterialTheme.colorScheme.primary
                                        )
                                    
  }

  internal val valorTotalLabel: @Composable () -> Unit = {
                                                        Text("Valor Total")
                                                    
  }

  /**
   * The trailing space keeps the currency symbol apart from the value that follows it.
   */
  internal val valorPrefix: @Composable () -> Unit = {
                                        Text("R$ ")
                                    
  }

  internal val valorIcon: @Composable () -> Unit = {
                                        Icon(Icons.Filled.AttachMoney, contentDescription = null)
                                    
  }

  /**
   * The RowScope receiver means this can only be passed to a slot that supplies a row scope. The
   * 4.dp spacer separates the star icon from the text horizontally.
   */
  internal val salvarLinhaContent: @Composable RowScope.() -> Unit = {
                                            Icon(
                                                Icons.Filled.Star,
                                                contentDescription = null,
                                                modifier = Modifier.size(16.dp),
                                                tint = MaterialTheme.colorScheme.primary
                                            )
                                            Spacer(modifier = Modifier.width(4.dp))
                                            Text(
                                                "Salvar Rota como Linha Frequente ⭐",
                                                color = MaterialTheme.colorScheme.primary,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        
  }

  internal val destinoIcon: @Composable () -> Unit = {
                        Icon(Icons.Filled.LocationOn, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    
  }

  /**
   * Uses the secondary color, while destinoIcon uses primary.
   */
  internal val selecionarNoMapaIcon: @Composable () -> Unit = {
                                    Icon(Icons.Filled.Map, contentDescription = "Selecionar no mapa", tint = MaterialTheme.colorScheme.secondary)
                            
  }
}
