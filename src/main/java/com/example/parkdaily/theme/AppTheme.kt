/*
 * Gives composables the theme colours and dark flag from composition locals.
 */
package com.example.parkdaily.theme

import androidx.compose.runtime.Composable

object AppTheme {
    val colors: ParkDailyColors
        @Composable get() = LocalParkDailyColors.current

    val isDark: Boolean
        @Composable get() = LocalParkDailyIsDark.current
}
