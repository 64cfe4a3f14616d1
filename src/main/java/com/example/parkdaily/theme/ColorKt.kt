@file:JvmName("ColorKt")

package com.example.parkdaily.theme

import androidx.compose.ui.graphics.Color

// 品牌色
val pineTealBase = Color(0xFF1F6B5F)   // 深松青
val pineTealLight = Color(0xFF7AD1BD)  // 亮青绿
val primaryButtonFill = Color(0xFF8FBFA0) // 按钮实底
val primaryButtonForeground = Color(0xFF233A2E) // 按钮深色字
// 用药配色
val drugIndigo = Color(0xFF5856D6)
val drugTeal = Color(0xFF30B0C7)
val mossGreenBase = Color(0xFF66945C)  // 苔藓绿
val mossGreenLight = Color(0xFF94C28A)

// 语义色
val amberBase = Color(0xFFDB8C2E)
val amberLight = Color(0xFFF5B852)
val redBase = Color(0xFFC74747)
val redLight = Color(0xFFF2736B)
val successBase = Color(0xFF338F61)
val successLight = Color(0xFF66C78F)

// 画布与卡片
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

// 进度环
val ringGreen = Color(0xFF73AE94)      // 进度环主绿
val ringGreenSecondary = Color(0xFF6BA38F) // 进度环次绿
val mutedBlue = Color(0xFF738CB8)      // 灰蓝
