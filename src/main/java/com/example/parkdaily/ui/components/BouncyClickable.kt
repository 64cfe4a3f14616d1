package com.example.parkdaily.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role

/**
 * Clickable that shrinks slightly while pressed and plays the haptic kind ("click", "success" or
 * "warning") through HapticHelper before running onClick.
 */
@Composable
fun Modifier.bouncyClickable(enabled: Boolean = true, haptic: String = "click", onClick: () -> Unit): Modifier {
    val context = LocalContext.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed && enabled) 0.96f else 1f, label = "bouncy")
    return this
        .scale(scale)
        .clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button) {
            when (haptic) {
                "success" -> HapticHelper.performSuccess(context)
                "warning" -> HapticHelper.performWarning(context)
                else -> HapticHelper.performClick(context)
            }
            onClick()
        }
}
