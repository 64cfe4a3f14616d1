/*
 * Holds one movement exercise as a serializable record that implements GuidedExercise; only id,
 * title, category and description are required.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * Each optional property defaults to null, so kotlinx.serialization can decode input that leaves
 * it out.
 */
@Serializable
data class MovementExerciseItem(
    override val id: String,
    override val title: String,
    override val category: String,
    override val description: String,
    override val reps: Int? = null,
    override val durationSec: Int? = null,
    val seated: Boolean? = null,
    override val purpose: String? = null,
    override val startPosition: String? = null,
    override val steps: List<String>? = null,
    override val tips: List<String>? = null
) : GuidedExercise
