/*
 * Shares one AccessibilityState down the tree; reading it with no provider throws.
 */
package com.example.parkdaily.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAccessibilityState = staticCompositionLocalOf<AccessibilityState> {
    error("No AccessibilityState provided")
}
