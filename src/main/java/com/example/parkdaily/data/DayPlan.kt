/*
 * Holds one day's plan: weekday, theme, focus areas and exercise blocks.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * ExerciseBlock must also be serializable for this to compile.
 */
@Serializable
data class DayPlan(
    val dayIndex: Int,
    val weekday: String,
    val theme: String,
    val focus: String,
    val nutritionFocus: String,
    val blocks: List<ExerciseBlock>,
)
