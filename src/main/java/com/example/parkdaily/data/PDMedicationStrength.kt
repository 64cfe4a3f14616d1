package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * Only id, label and activeMg are required; an omitted leddFactor decodes as 1.0.
 */
@Serializable
data class PDMedicationStrength(
    val id: String,
    val label: String,
    val activeMg: Double,
    val leddFactor: Double = 1.0,
    val levodopaBoostFactor: Double? = null,
    val notes: String? = null
)
