@file:JvmName("ColorKt")

package com.example.parkdaily.theme

import androidx.compose.ui.graphics.Color

// 品牌色
val PineTealBase = Color(0xFF1F6B5F)   // 深松青
val PineTealLight = Color(0xFF7AD1BD)  // 亮青绿
val PrimaryButtonFill = Color(0xFF8FBFA0) // 按钮实底
val PrimaryButtonForeground = Color(0xFF233A2E) // 按钮深色字
// 用药配色
val DrugIndigo = Color(0xFF5856D6)
val DrugTeal = Color(0xFF30B0C7)
val MossGreenBase = Color(0xFF66945C)  // 苔藓绿
val MossGreenLight = Color(0xFF94C28A)

// 语义色
val AmberBase = Color(0xFFDB8C2E)
val AmberLight = Color(0xFFF5B852)
val RedBase = Color(0xFFC74747)
val RedLight = Color(0xFFF2736B)
val SuccessBase = Color(0xFF338F61)
val SuccessLight = Color(0xFF66C78F)

// 画布与卡片
val CanvasTopLight = Color(0xFFE8EFEA)
val CanvasBottomLight = Color(0xFFF4F7F5)
val CardFillLight = Color(0xFFFDFEFD)
val ElevatedFillLight = Color(0xFFF0F5F2)
/**
 * Black at alpha 0x14 (20/255, about 8%), so the line tints whatever lies beneath.
 */
val HairlineLight = Color(0x14000000)

val CanvasTopDark = Color(0xFF171F1C)
val CanvasBottomDark = Color(0xFF0F1414)
val CardFillDark = Color(0xFF242E2B)
val ElevatedFillDark = Color(0xFF2E3836)
/**
 * White at alpha 0x1A (26/255, about 10%), a little stronger than the light hairline.
 */
val HairlineDark = Color(0x1AFFFFFF)

/**
 * Stops run dark to light; the dark-theme list keeps the same three-stop count.
 */
val PrimaryGradientLight = listOf(Color(0xFF145752), Color(0xFF2E7A66), Color(0xFF599461))
val PrimaryGradientDark = listOf(Color(0xFF1F5C57), Color(0xFF2E7A6B), Color(0xFF478F6B))

/**
 * Two stops each, deepest first.
 */
val HeroGradientLight = listOf(Color(0xFF124D47), Color(0xFF297061))
val HeroGradientDark = listOf(Color(0xFF1A4742), Color(0xFF29665C))

val PrimaryButtonGradientLight = listOf(Color(0xFF9EC7B3), Color(0xFF85B89E))
val PrimaryButtonGradientDark = listOf(Color(0xFF5C9485), Color(0xFF478073))

// 进度环
val RingGreen = Color(0xFF73AE94)      // 进度环主绿
val RingGreenSecondary = Color(0xFF6BA38F) // 进度环次绿
val MutedBlue = Color(0xFF738CB8)      // 灰蓝
