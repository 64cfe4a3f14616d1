/*
 * Serializable data holder for one meditation exercise, with its duration in minutes and a list of
 * prompt texts.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * No field has a default, so kotlinx.serialization decoding fails when any field is missing.
 */
@Serializable
data class MeditationItem(
    val id: String,
    val title: String,
    val purpose: String,
    val category: String,
    val durationMin: Int,
    val description: String,
    val pattern: String,
    val prompts: List<String>
)
