package com.example.parkdaily.data

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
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
    val notes: String? = null,
    /** Einheiten (Tabletten, Pflaster), die diese Stärke ausmachen; activeMg gilt je Einheit. */
    val units: Double = 1.0
) {
    /** Wirkstoffmenge aller [units] als deutsche Zahl ohne Einheit, z. B. "0,18" oder "200". */
    val mgFormatted: String
        get() = DecimalFormat("0.###", DecimalFormatSymbols(Locale.GERMANY)).format(activeMg * units)
}
