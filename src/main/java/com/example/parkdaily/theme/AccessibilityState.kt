/*
 * Holds both switches as Compose state seeded from AccessibilityPrefs, so composables that read
 * them recompose on change, and each setter also stores the new value.
 */
package com.example.parkdaily.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf

class AccessibilityState(context: Context) {
    /**
     * Keeps the application context, so the holder never retains the caller's activity.
     */
    private val appContext = context.applicationContext

    private val largeTextState = mutableStateOf(AccessibilityPrefs.largeText(appContext))
    private val largeControlsState = mutableStateOf(AccessibilityPrefs.largeControls(appContext))

    var largeText: Boolean
        get() = largeTextState.value
        set(value) {
            largeTextState.value = value
            AccessibilityPrefs.setLargeText(appContext, value)
        }

    var largeControls: Boolean
        get() = largeControlsState.value
        set(value) {
            largeControlsState.value = value
            AccessibilityPrefs.setLargeControls(appContext, value)
        }
}
