package com.example.parkdaily.data

/** A single exercise that GuidedExerciseScreen can walk through: movement or logopedics. */
interface GuidedExercise {
    val id: String
    val title: String
    val category: String
    val description: String
    val reps: Int?
    val durationSec: Int?
    val purpose: String?
    val startPosition: String?
    val steps: List<String>?
    val tips: List<String>?
}
