/*
 * Holds one exercise as a data record that kotlinx.serialization can encode and decode, exposing
 * every field through the GuidedExercise interface.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, title, category and description; the other fields have defaults, so they
 * become null when absent from the input.
 */
@Serializable
data class LogopedicsItem(
    override val id: String,
    override val title: String,
    override val category: String,
    override val description: String,
    override val reps: Int? = null,
    override val durationSec: Int? = null,
    override val purpose: String? = null,
    override val startPosition: String? = null,
    override val steps: List<String>? = null,
    override val tips: List<String>? = null
) : GuidedExercise
