/*
 * Holds one breathing phase: its label, its length in seconds and its target scale.
 */
package com.example.parkdaily.ui.components

data class BreathingStep(val title: String, val durationSec: Float, val scaleTarget: Float)
