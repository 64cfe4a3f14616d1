/*
 * Serializable drug-class enum whose constants serialize under their own lowercase names.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

@Serializable
enum class MedDrugClass {
    levodopa,
    agonist,
    maoB,
    comt,
    other;

    /**
     * Display label for the class; other maps to a German word rather than English.
     */
    val label: String get() = when (this) {
        levodopa -> "Levodopa"
        agonist -> "Agonist"
        maoB -> "MAO-B"
        comt -> "COMT"
        other -> "Sonstiges"
    }
}
