/*
 * Chooses between two matched palette pairs, a custom ParkDailyColors set and a Material color
 * scheme, based on the darkTheme flag. ParkDailyTheme publishes the custom colors, the dark flag
 * and a density with an adjusted font scale through composition locals. It then runs MaterialTheme
 * inside that provider, so Material components and screen code see the same choice.
 */
package com.example.parkdaily.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Neither palette passes mutedText, so in both it equals mutedBlue.
 */
private val LightColors = ParkDailyColors(
    primary = pineTealBase,
    secondary = mossGreenBase,
    accent = amberBase,
    success = successBase,
    danger = redBase,
    canvasTop = canvasTopLight,
    canvasBottom = canvasBottomLight,
    cardFill = cardFillLight,
    elevatedFill = elevatedFillLight,
    hairline = hairlineLight,
    primaryGradient = primaryGradientLight,
    heroGradient = heroGradientLight,
    primaryButtonGradient = primaryButtonGradientLight,
    ringGreen = ringGreen,
    mutedBlue = mutedBlue,
)

/**
 * Uses the Light variants of the brand hues, while ringGreen and mutedBlue are the same values
 * LightColors uses.
 */
private val DarkColors = ParkDailyColors(
    primary = pineTealLight,
    secondary = mossGreenLight,
    accent = amberLight,
    success = successLight,
    danger = redLight,
    canvasTop = canvasTopDark,
    canvasBottom = canvasBottomDark,
    cardFill = cardFillDark,
    elevatedFill = elevatedFillDark,
    hairline = hairlineDark,
    primaryGradient = primaryGradientDark,
    heroGradient = heroGradientDark,
    primaryButtonGradient = primaryButtonGradientDark,
    ringGreen = ringGreen,
    mutedBlue = mutedBlue,
)

/**
 * Code read outside ParkDailyTheme gets LightColors and false from these defaults; because these
 * are static locals, providing a changed value recomposes the whole provided subtree.
 */
val LocalParkDailyColors = staticCompositionLocalOf { LightColors }
val LocalParkDailyIsDark: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/**
 * The Material slots reuse the same base tokens as LightColors, so primary, secondary, error,
 * background and surface match the custom palette; background maps to canvasBottomLight, not
 * canvasTopLight.
 */
private val LightMaterialColorScheme = lightColorScheme(
    primary = pineTealBase,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDE7E0),
    onPrimaryContainer = Color(0xFF0B2E29),
    secondary = mossGreenBase,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCDE7E0),
    onSecondaryContainer = pineTealBase,
    background = canvasBottomLight,
    onBackground = Color(0xFF1A1C1B),
    surface = cardFillLight,
    onSurface = Color(0xFF1A1C1B),
    surfaceVariant = elevatedFillLight,
    onSurfaceVariant = Color(0xFF43483F),
    error = redBase,
    onError = Color.White,
    outline = Color(0xFF71796E),
    outlineVariant = Color(0xFFC1C9BD),
)

/**
 * The on-colors for primary, secondary and error are near-black tones here, the reverse of the
 * white used in the light scheme.
 */
private val DarkMaterialColorScheme = darkColorScheme(
    primary = pineTealLight,
    onPrimary = Color(0xFF0A1F1B),
    primaryContainer = Color(0xFF294B44),
    onPrimaryContainer = Color(0xFFB6ECDF),
    secondary = mossGreenLight,
    onSecondary = Color(0xFF10230C),
    secondaryContainer = Color(0xFF294B44),
    onSecondaryContainer = Color(0xFFB6ECDF),
    background = canvasBottomDark,
    onBackground = Color(0xFFE1E4DF),
    surface = cardFillDark,
    onSurface = Color(0xFFE1E4DF),
    surfaceVariant = elevatedFillDark,
    onSurfaceVariant = Color(0xFFC0C9C1),
    error = redLight,
    onError = Color(0xFF3A0906),
    outline = Color(0xFF8A938A),
    outlineVariant = Color(0xFF404A44),
)

@Composable
fun ParkDailyTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkColors else LightColors
    val materialScheme = if (darkTheme) DarkMaterialColorScheme else LightMaterialColorScheme

    // Large text (Settings) raises the font scale, so the typography and every sp size a screen
    // sets itself grow together.
    val density = LocalDensity.current
    // Example: a system font scale of 1.15 with large text on becomes 1.15 × 1.3 = 1.495; with it
    // off the system scale passes through unchanged.
    val fontScale = density.fontScale * if (LocalAccessibilityState.current.largeText) 1.3f else 1f

    // The replacement Density copies density.density, so dp sizes stay the same and only sp-based
    // measurements change.
    CompositionLocalProvider(
        LocalParkDailyColors provides colors,
        LocalParkDailyIsDark provides darkTheme,
        LocalDensity provides Density(density.density, fontScale),
    ) {
        // MaterialTheme sits inside the provider, so its typography is measured with the rescaled
        // density.
        MaterialTheme(
            colorScheme = materialScheme,
            typography = Typography,
            content = content,
        )
    }
}
