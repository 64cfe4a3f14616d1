/*
 * Serializable navigation key that holds an exercise ID and a logopedics flag, compared by value.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class GuidedExerciseRoute(
    val exerciseId: String,
    val isLogopedics: Boolean
) : NavKey
