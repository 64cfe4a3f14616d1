package com.example.parkdaily.data

/**
 * Bewertungssystem für den Medikamenteneffekt auf einer dreistufigen Skala.
 */
enum class MobilityRating(
    val value: Int,
    val label: String,
    val description: String
) {
    BAD(1, "Schlecht", "Schlechter — Symptome deutlich zurück."),
    MEDIUM(2, "Mittel", "Geht, aber spürbar eingeschränkt."),
    GOOD(3, "Gut", "Wirkung gut — ohne spürbare Symptome.");

    /** Mapping für Rückwärtskompatibilität mit bestehendem [FluctuationState] */
    val legacyState: FluctuationState
        get() = when (this) {
            GOOD -> FluctuationState.ON
            // MEDIUM and BAD both map to OFF. The legacy state cannot tell them apart, but
            // legacySeverity keeps them distinct (3 versus 5).
            MEDIUM, BAD -> FluctuationState.OFF
        }

    /** Ableitung der Schwere (1–5) passend zum legacy Feld */
    val legacySeverity: Int
        get() = when (this) {
            GOOD -> 1
            MEDIUM -> 3
            BAD -> 5
        }
}
