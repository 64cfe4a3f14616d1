/*
 * Describes one exercise step that can be read with kotlinx.serialization and decides whether the
 * step can be done seated.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * Every field after description is nullable and defaults to null, so decoded input may omit them.
 */
@Serializable
data class ExerciseStep(
    val id: String,
    val title: String,
    val description: String,
    val durationSec: Int? = null,
    val reps: Int? = null,
    val optional: Boolean? = null,
    val metronomeBpm: Int? = null,
    val seated: Boolean? = null,
    val introVideoFile: String? = null,
    val videoFile: String? = null
) {
    // Uses the explicit flag if set, otherwise looks for seated-exercise phrases in the text.
    fun isSeatedFriendly(): Boolean {
        // An explicit false also wins here, so the text is not searched.
        if (seated != null) return seated

        // Lowercasing the joined text makes matching case-insensitive: "Sitzend Arme heben"
        // matches "sitzend".
        val haystack = "$title $description".lowercase()
        return haystack.contains("sitzend") ||
            haystack.contains("im sitzen") ||
            haystack.contains("aufrecht sitzen") ||
            haystack.contains("sitzend)") ||
            haystack.contains("stehend oder sitzend") ||
            haystack.contains("bei unsicherheit sitzend") ||
            haystack.contains("auf einem stabilen stuhl") ||
            haystack.contains("auf dem stuhl")
    }
}
