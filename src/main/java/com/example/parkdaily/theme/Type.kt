package com.example.parkdaily.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.parkdaily.R

// DM Sans family; ExtraBold and Black reuse the bold file.
val DMSansFontFamily = FontFamily(
    Font(R.font.dm_sans_regular, FontWeight.Normal),
    Font(R.font.dm_sans_medium, FontWeight.Medium),
    Font(R.font.dm_sans_semibold, FontWeight.SemiBold),
    Font(R.font.dm_sans_bold, FontWeight.Bold),
    Font(R.font.dm_sans_bold, FontWeight.ExtraBold),
    Font(R.font.dm_sans_bold, FontWeight.Black)
)

/**
 * Helper that acts like a factory for creating DM Sans TextStyle objects.
 * Can specify weight, size, line height, and letter spacing.
 */
private fun style(
    fontWeight: FontWeight,
    fontSize: Int,
    lineHeight: Int,
    letterSpacing: Float = 0f  // optional parameter (default = 0)
): TextStyle = TextStyle(
    fontSize      = fontSize.sp,
    fontWeight    = fontWeight,
    fontFamily    = DMSansFontFamily,
    letterSpacing = letterSpacing.sp,
    lineHeight    = lineHeight.sp
)

// Each entry reads style(fontWeight, fontSize, lineHeight, letterSpacing).
val Typography = Typography(
    // Display (no letterSpacing needed — style() defaults it to 0f)
    displayLarge  = style(FontWeight.Bold, 30, 36),
    displayMedium   = style(FontWeight.Bold, 28, 34),
    displaySmall    = style(FontWeight.Bold, 24, 30),

    // Headline
    headlineLarge   = style(FontWeight.Bold, 28, 34),
    headlineMedium  = style(FontWeight.Bold, 24, 30),
    headlineSmall   = style(FontWeight.Bold, 20, 26),

    // Title
    titleLarge      = style(FontWeight.SemiBold, 22, 28),
    titleMedium     = style(FontWeight.SemiBold, 19, 24),
    titleSmall      = style(FontWeight.SemiBold, 17, 22),

    // Body — Regular weight
    bodyLarge       = style(FontWeight.Normal, 18, 25),
    bodyMedium      = style(FontWeight.Normal, 15, 22),
    bodySmall       = style(FontWeight.Normal, 13, 18),

    // Label — SemiBold
    labelLarge      = style(FontWeight.SemiBold, 17, 22),
    labelMedium     = style(FontWeight.SemiBold, 13, 16),

    // Small · Medium weight · extra letter spacing
    labelSmall      = style(FontWeight.Medium, 12, 15, letterSpacing = 0.5f)
)
