/*
 * Serializable catalog entry for one medication, with its substance, drug class and available
 * strengths, plus optional usage tips.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

@Serializable
data class PDMedicationCatalogEntry(
    val id: String,
    val displayName: String,
    val substance: String,
    val drugClass: MedDrugClass,
    val strengths: List<PDMedicationStrength>,
    val usageTips: List<String>? = null
)
