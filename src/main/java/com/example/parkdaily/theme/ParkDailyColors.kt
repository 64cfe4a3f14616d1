/*
 * Holds one theme palette of named colors and gradient lists; mutedText falls back to mutedBlue
 * when a caller omits it.
 */
package com.example.parkdaily.theme

import androidx.compose.ui.graphics.Color

/**
 * The gradient lists are not checked here, so their length is whatever each palette supplies.
 */
data class ParkDailyColors(
    val primary: Color,
    val secondary: Color,
    val accent: Color,
    val success: Color,
    val danger: Color,
    val canvasTop: Color,
    val canvasBottom: Color,
    val cardFill: Color,
    val elevatedFill: Color,
    val hairline: Color,
    val primaryGradient: List<Color>,
    val heroGradient: List<Color>,
    val primaryButtonGradient: List<Color>,
    val ringGreen: Color,
    val mutedBlue: Color,
    val mutedText: Color = mutedBlue,
)
