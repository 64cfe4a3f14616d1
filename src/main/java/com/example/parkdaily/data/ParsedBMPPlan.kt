package com.example.parkdaily.data

/**
 * Extrahierter Inhalt eines BMP (Bundeseinheitlicher Medikationsplan).
 */
data class ParsedBMPPlan(
    var patientFirstName: String? = null,
    var patientLastName: String? = null,
    var patientBirthDate: String? = null,
    var medications: List<ParsedBMPMedication> = emptyList()
)
