package com.bravivo.simmotorista.telas.login

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class PhoneMaskTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // 1. Limita o texto a no máximo 11 caracteres
        val cleanNum = text.text
        // Input past 11 characters is cut off, so the display never goes beyond the 15-character
        // mask "(XX) XXXXX-XXXX".
        val limitedNum = if (cleanNum.length >= 11) cleanNum.substring(0..10) else cleanNum

        var out = ""

        // 2. Constrói a máscara dinamicamente na tela
        for (i in limitedNum.indices) {
            // Example: "11987654321" is shown as "(11) 98765-4321".
            if (i == 0) out += "("      // Abre parênteses antes do 1º número
            out += limitedNum[i]
            if (i == 1) out += ") "     // Fecha parênteses após o 2º número
            if (i == 6) out += "-"      // Coloca traço após o 7º número
        }

        // 3. O GPS do Cursor: Garante que a seta anda junto com a máscara
        val phoneTranslator = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                if (offset <= 0) return offset
                // The offset counts digits before the cursor. For example, 7 maps to 10, just
                // before the dash, and 11 maps to 15, the end of the full mask.
                if (offset <= 2) return offset + 1   // Soma o (
                if (offset <= 7) return offset + 3   // Soma ( , ) , espaço
                if (offset <= 11) return offset + 4  // Soma ( , ) , espaço , -
                return 15
            }

            override fun transformedToOriginal(offset: Int): Int {
                if (offset <= 1) return 0
                // Capped at the digit count, because a partial number shows fewer characters than
                // the full mask.
                if (offset <= 4) return (offset - 1).coerceAtMost(limitedNum.length)
                if (offset <= 10) return (offset - 3).coerceAtMost(limitedNum.length)
                if (offset <= 15) return (offset - 4).coerceAtMost(limitedNum.length)
                return limitedNum.length
            }
        }

        return TransformedText(AnnotatedString(out), phoneTranslator)
    }

}
