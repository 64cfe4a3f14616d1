/*
 * Plays short click, success, tick and warning vibrations. Success and warning use predefined
 * effects on Android Q and later, and the other cases use a one-shot of set milliseconds and
 * amplitude. The private helpers fetch the vibrator by API level and swallow any exception.
 */
package com.example.parkdaily.ui.components

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object HapticHelper {
    fun performClick(context: Context) = vibrate(context, 15, VibrationEffect.DEFAULT_AMPLITUDE)
    /**
     * Before Q, success falls back to a 40 ms one-shot at amplitude 180 of the 1–255 range.
     */
    fun performSuccess(context: Context) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
        vibrateEffect(context, VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)) 
    else vibrate(context, 40, 180)
    fun performTick(context: Context) = vibrate(context, 10, 100)
    fun performWarning(context: Context) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
        vibrateEffect(context, VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)) 
    else vibrate(context, 80, 255)

    private fun vibrate(context: Context, ms: Long, amp: Int) {
        try {
            getVibrator(context)?.let { if (it.hasVibrator()) 
                // Before Oreo only the duration is passed, so the amplitude argument has no
                // effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) it.vibrate(VibrationEffect.createOneShot(ms, amp)) 
                else @Suppress("DEPRECATION") it.vibrate(ms) 
            }
        } catch (_: Exception) {}
    }

    private fun vibrateEffect(context: Context, effect: VibrationEffect) {
        try {
            getVibrator(context)?.let { if (it.hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) it.vibrate(effect) }
        } catch (_: Exception) {}
    }

    /**
     * From Android S the default vibrator comes from VibratorManager. If either safe cast fails,
     * the result is null and nothing vibrates.
     */
    private fun getVibrator(context: Context): Vibrator? = 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator 
        else @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
}
