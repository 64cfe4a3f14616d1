package com.example.parkdaily.theme

import androidx.compose.ui.graphics.Color

// Brand colours
val pineTealBase = Color(0xFF1F6B5F)   // deep pine teal
val pineTealLight = Color(0xFF7AD1BD)  // light teal green
val primaryButtonFill = Color(0xFF8FBFA0) // solid button fill
val primaryButtonForeground = Color(0xFF233A2E) // dark button text
// Medication colours
val drugIndigo = Color(0xFF5856D6)
val drugTeal = Color(0xFF30B0C7)
val mossGreenBase = Color(0xFF66945C)  // moss green
val mossGreenLight = Color(0xFF94C28A)

// Semantic colours
val amberBase = Color(0xFFDB8C2E)
val amberLight = Color(0xFFF5B852)
val redBase = Color(0xFFC74747)
val redLight = Color(0xFFF2736B)
val successBase = Color(0xFF338F61)
val successLight = Color(0xFF66C78F)

// Canvas and cards
val canvasTopLight = Color(0xFFE8EFEA)
val canvasBottomLight = Color(0xFFF4F7F5)
val cardFillLight = Color(0xFFFDFEFD)
val elevatedFillLight = Color(0xFFF0F5F2)
/**
 * Black at alpha 0x14 (20/255, about 8%), so the line tints whatever lies beneath.
 */
val hairlineLight = Color(0x14000000)

val canvasTopDark = Color(0xFF171F1C)
val canvasBottomDark = Color(0xFF0F1414)
val cardFillDark = Color(0xFF242E2B)
val elevatedFillDark = Color(0xFF2E3836)
/**
 * White at alpha 0x1A (26/255, about 10%), a little stronger than the light hairline.
 */
val hairlineDark = Color(0x1AFFFFFF)

/**
 * Stops run dark to light; the dark-theme list keeps the same three-stop count.
 */
val primaryGradientLight = listOf(Color(0xFF145752), Color(0xFF2E7A66), Color(0xFF599461))
val primaryGradientDark = listOf(Color(0xFF1F5C57), Color(0xFF2E7A6B), Color(0xFF478F6B))

/**
 * Two stops each, deepest first.
 */
val heroGradientLight = listOf(Color(0xFF124D47), Color(0xFF297061))
val heroGradientDark = listOf(Color(0xFF1A4742), Color(0xFF29665C))

val primaryButtonGradientLight = listOf(Color(0xFF9EC7B3), Color(0xFF85B89E))
val primaryButtonGradientDark = listOf(Color(0xFF5C9485), Color(0xFF478073))

// Progress ring
val ringGreen = Color(0xFF73AE94)      // progress ring, main green
val ringGreenSecondary = Color(0xFF6BA38F) // progress ring, second green
val mutedBlue = Color(0xFF738CB8)      // grey blue
