package com.example.parkdaily.data

/**
 * Structured educational content about a medication.
 */
data class MedicationEducation(
    val title: String,
    val substance: String?,
    val classLabel: String?,
    val usedFor: String,
    val commonSideEffects: List<String>,
    val watchSymptoms: List<String>,
    val tips: List<String>,
    val mealAdvice: String?,
    val timingAdvice: String?,
    val interactionNotes: String?,
    val disclaimer: String,
    val isSpecific: Boolean,
)
