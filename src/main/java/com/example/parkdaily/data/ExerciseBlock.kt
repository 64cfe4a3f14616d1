package com.example.parkdaily.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A timed exercise block — duration in minutes. */
@Serializable
data class ExerciseBlock(
    @SerialName("id") val blockId: BlockID,
    val label: String,
    val durationMin: Int,
    val steps: List<ExerciseStep>,
)
