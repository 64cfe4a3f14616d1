/*
 * Stores the large-text and large-controls switches in a private preferences file, reading false
 * when unset, and maps the large-controls switch to minimum touch sizes in dp.
 */
package com.example.parkdaily.theme

import android.content.Context
import android.content.SharedPreferences

object AccessibilityPrefs {
    private const val PREFS_NAME = "parkdaily_accessibility"
    const val KEY_LARGE_TEXT = "largeText"
    const val KEY_LARGE_CONTROLS = "largeControls"

    /**
     * The usual targets are 56 dp, or 48 dp when compact. Large controls add 8 dp to each, giving
     * 64 and 56.
     */
    fun minTouchDp(largeControls: Boolean): Int = if (largeControls) 64 else 56
    fun minTouchCompactDp(largeControls: Boolean): Int = if (largeControls) 56 else 48

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun largeText(context: Context): Boolean = prefs(context).getBoolean(KEY_LARGE_TEXT, false)
    fun largeControls(context: Context): Boolean = prefs(context).getBoolean(KEY_LARGE_CONTROLS, false)

    fun setLargeText(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_LARGE_TEXT, value).apply()
    }

    fun setLargeControls(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_LARGE_CONTROLS, value).apply()
    }
}
