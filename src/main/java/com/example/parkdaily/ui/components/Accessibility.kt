/*
 * Modifier helpers for accessibility: a clickable target whose minimum size comes from the
 * accessibility state, a heading semantics flag, and a touch handler that clears focus and hides
 * the keyboard. The composable helpers read composition locals, so they can only be called during
 * composition.
 */
package com.example.parkdaily.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.parkdaily.theme.AccessibilityPrefs
import com.example.parkdaily.theme.LocalAccessibilityState

/**
 * Erzwingt Mindest-Touch-Bereiche (je nach Einstellung für große Bedienelemente).
 */
@Composable
fun Modifier.tapTarget(
    role: Role = Role.Button,
    onClickLabel: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit
): Modifier {
    val state = LocalAccessibilityState.current
    // Toggling largeControls changes the lower bound for every tapTarget on recomposition, while
    // sizeIn never shrinks content that is already larger.
    val minDp = AccessibilityPrefs.minTouchDp(state.largeControls).dp
    return this
        .sizeIn(minWidth = minDp, minHeight = minDp)
        .clickable(
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = onClick
        )
}

/**
 * Semantische Überschrift (für TalkBack/SemanticsNodeInteraction.assertHeadingSet).
 */
fun Modifier.heading(): Modifier = this.semantics { heading() }

/**
 * Clears focus and hides keyboard when tapping around text fields.
 */
@Composable
fun Modifier.clearFocusOnTap(): Modifier {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // Because it is keyed on Unit, the gesture loop is never restarted and keeps the focus manager
    // and keyboard controller captured first.
    return this.pointerInput(Unit) {
        awaitEachGesture {
            // Listening in the Initial pass with requireUnconsumed false sees every first touch
            // before children do, so taps on inner buttons or fields also clear focus, and the
            // event is not consumed.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    }
}
