package com.example.parkdaily.data

/** Die Eingabe des Medikamenten-Formulars ist das fertige Medikament. */
typealias MedicationInput = MedicationItem
