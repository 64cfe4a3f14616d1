/*
 * Draws a bottle-shaped gauge whose blue fill rises with the share of goalMl already drunk. Beside
 * it sit labels for the amount drunk, the goal, and either the amount left or a goal-reached
 * badge. Below are three buttons that report fixed deltas through onAddWater. The share is
 * computed on each recomposition, clamped to 0..1 and passed through a 400 ms tween, so only the
 * fill animates while the labels switch at once. The view holds no total of its own; it changes
 * only when the caller passes a new currentMl.
 */
package com.example.parkdaily.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.theme.ParkDailyColors

/**
 * Wasserflasche mit animiertem Füllstand, Anzeige der getrunkenen Menge
 * und Buttons zum Anpassen der Menge.
 */
@Composable
fun WaterBottleView(
    currentMl: Int,
    goalMl: Int,
    onAddWater: (amount: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    // A goalMl of zero or below yields 0 instead of dividing by zero. For example, 1500 of 2000
    // gives 0.75, while 2500 of 2000 gives 1.25 and is clamped to 1.
    val progress = if (goalMl > 0) (currentMl.toFloat() / goalMl.toFloat()).coerceIn(0f, 1f) else 0f
    // The Canvas reads this animated value, so each step of the 400 ms tween redraws the water
    // level between the old and new progress.
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(400),
        label = "WaterProgress"
    )

    // From 1000 ml on, the amount is shown in litres with one decimal and a comma, e.g. 1500
    // becomes "1,5 l"; below that it stays in millilitres, e.g. "750 ml".
    val currentLitersLabel = if (currentMl >= 1000) {
        val l = currentMl / 1000f
        String.format("%.1f l", l).replace(".", ",")
    } else {
        "$currentMl ml"
    }
    val goalLiters = goalMl / 1000f
    // A whole-litre goal drops the decimal, e.g. 2000 gives "2 l", while 2500 fails the check and
    // becomes "2,5 l".
    val goalLitersLabel = if (goalLiters == goalLiters.toInt().toFloat()) {
        "${goalLiters.toInt()} l"
    } else {
        String.format("%.1f l", goalLiters).replace(".", ",")
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // The bottle area has a fixed size of 88 by 180 dp, and the Canvas fills it, so all
            // the fractions below scale with these bounds.
            Box(
                modifier = Modifier
                    .width(88.dp)
                    .height(180.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    // With h = 180, the neck is 21.6 and the cap 9, so the body starts at
                    // bottleTop = 21.6 + 1.8 = 23.4.
                    val neckH = h * 0.12f
                    val capH = h * 0.05f
                    val bottleTop = neckH + capH * 0.2f

                    // Flaschenform
                    val bottlePath = Path().apply {
                        // The outline starts at the left neck edge (32% width) and curves out to
                        // the left wall (8%) over 15% of the height. It runs down to 8 dp above
                        // the bottom and rounds into the floor, then crosses to the right wall
                        // (92%). It rises and curves back to the right neck edge (68%); close()
                        // joins the two neck edges.
                        moveTo(w * 0.32f, bottleTop)
                        cubicTo(w * 0.08f, bottleTop, w * 0.08f, bottleTop + h * 0.1f, w * 0.08f, bottleTop + h * 0.15f)
                        lineTo(w * 0.08f, h - 8.dp.toPx())
                        cubicTo(w * 0.08f, h, w * 0.08f + 8.dp.toPx(), h, w * 0.08f + 12.dp.toPx(), h)
                        lineTo(w * 0.92f - 12.dp.toPx(), h)
                        cubicTo(w * 0.92f, h, w * 0.92f, h, w * 0.92f, h - 8.dp.toPx())
                        lineTo(w * 0.92f, bottleTop + h * 0.15f)
                        cubicTo(w * 0.92f, bottleTop + h * 0.1f, w * 0.68f, bottleTop, w * 0.68f, bottleTop)
                        close()
                    }

                    // Flasche Hintergrund
                    drawPath(bottlePath, color = Color(0x1F767680))
                    
                    // Wasserfüllung mit Clipping
                    val fillHeight = (h - bottleTop) * animatedProgress
                    
                    // The rectangle spans the full width but is clipped to the bottle path, so
                    // water shows only inside the shape. With h = 180, bottleTop = 23.4 and
                    // progress 0.5, fillHeight is 78.3 and the water top sits at 101.7; at
                    // progress 1 it reaches bottleTop.
                    clipPath(bottlePath, ClipOp.Intersect) {
                        val waterBrush = Brush.verticalGradient(
                            colors = listOf(Color(0xFF59B8EA), Color(0xFF1F85C7))
                        )
                        drawRect(
                            brush = waterBrush,
                            topLeft = Offset(0f, h - fillHeight),
                            size = Size(w, fillHeight)
                        )
                    }

                    // Flaschen-Rand/Outline
                    drawPath(bottlePath, color = colors.primary.copy(alpha = 0.45f), style = Stroke(width = 2.5.dp.toPx()))

                    // Flaschenhals-Deckel
                    val capW = w * 0.44f
                    // The cap is centred and 44% wide. It is drawn after the outline, from y = 0
                    // down to 2.2 × capH, so it covers the neck opening.
                    val capX = (w - capW) / 2
                    drawRoundRect(
                        color = colors.primary.copy(alpha = 0.55f),
                        topLeft = Offset(capX, 0f),
                        size = Size(capW, capH * 2.2f),
                        cornerRadius = CornerRadius(4.dp.toPx())
                    )

                    // Skalenstriche
                    val scaleH = h - bottleTop
                    // Three marks sit at a quarter, half and three quarters of the body height,
                    // e.g. y = h − scaleH × 2/4 for the middle one. They are drawn after the water
                    // so they stay visible over the fill.
                    for (i in 1..3) {
                        val y = h - (scaleH * i / 4f)
                        drawLine(
                            color = Color.White.copy(alpha = 0.6f),
                            start = Offset(w * 0.15f, y),
                            end = Offset(w * 0.35f, y),
                            strokeWidth = 1.5.dp.toPx()
                        )
                    }
                }
            }

            // weight(1f) gives the text column all width left after the 88 dp bottle and the 16 dp
            // gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = currentLitersLabel,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = colors.primary
                )
                Text(
                    text = "von ${goalLitersLabel} Ziel",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f)
                )
                Spacer(Modifier.height(4.dp))
                // This uses the unanimated progress, so the badge appears as soon as currentMl
                // reaches a positive goal, even while the fill is still rising.
                if (progress >= 1f) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = AppTheme.colors.success
                        )
                        Text(
                            "Ziel erreicht!",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            color = AppTheme.colors.success
                        )
                    }
                } else {
                    // This branch also runs when goalMl is zero or below, so the difference is
                    // floored at 0. For example, a goal of 2000 with 1250 drunk shows "Noch 750
                    // ml".
                    val remaining = maxOf(0, goalMl - currentMl)
                    Text(
                        text = "Noch $remaining ml",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f)
                    )
                }
            }
        }
        // The three buttons share the row width equally and only pass fixed deltas to onAddWater.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The decrease goes through the same callback as a negative amount, so the caller must
            // accept values below zero.
            BigButton(
                text = "−250 ml",
                onClick = { onAddWater(-250) },
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = 40.dp),
                variant = BigButtonVariant.SECONDARY,
                enabled = true
            )
            BigButton(
                text = "+250 ml",
                onClick = { onAddWater(250) },
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = 40.dp),
                variant = BigButtonVariant.PRIMARY,
                enabled = true
            )
            BigButton(
                text = "+500 ml",
                onClick = { onAddWater(500) },
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = 40.dp),
                variant = BigButtonVariant.SECONDARY,
                enabled = true
            )
        }
    }
}
