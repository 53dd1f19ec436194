/*
 * Holds the title, description, image URL string and color for one onboarding page.
 */
package com.bravivo.simmotorista.telas.onboarding

import androidx.compose.ui.graphics.Color

data class OnboardingPage(
    val title: String,
    val description: String,
    val imageUrl: String,
    val color: Color,
)
