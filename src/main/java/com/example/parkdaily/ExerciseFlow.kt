/*
 * Serializable navigation key that carries a block ID and a balance flag, compared by value.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class ExerciseFlow(
    val blockId: String,
    val isBalance: Boolean
) : NavKey
