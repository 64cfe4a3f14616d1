package com.example.parkdaily.data

import java.util.UUID

/**
 * Einzelne Medication-Position im extrahierten BMP.
 *
 * Die `id` ist standardmäßig eine zufällige UUID.
 */
data class ParsedBMPMedication(
    val id: String = UUID.randomUUID().toString(),
    /** Pharmazentralnummer des Referenzpräparats. */
    var pzn: String? = null,
    /** Handelsname / Markenname, z.B. "Neupro". */
    var handelsname: String? = null,
    /** Wirkstoff, z.B. "Rotigotin". */
    var wirkstoff: String? = null,
    /** Stärke, z.B. "6 mg". */
    var staerke: String? = null,
    /** Darreichungsform, z.B. "Pflaster", "Tabletten". */
    var darreichungsform: String? = null,
    /** Dosis "morgens" – Zahl (kann 0 sein). null wenn nicht erkennbar. */
    var morgens: Double? = null,
    var mittags: Double? = null,
    var abends: Double? = null,
    var nachts: Double? = null,
    /**
     * Dosierung als Freitext ("täglich", "alle 2 Wochen", "morgens oder abends").
     */
    var freitextDosierung: String? = null,
    /** "Tbl.", "Pfl.", "ml", etc. */
    var dosiereinheit: String? = null,
    /** Methodenhinweis, z.B. "Neue Stelle, Reservoir kühl lagern". */
    var hinweise: String? = null,
    /**
     * Begründung für die Verordnung (Indikation).
     */
    var grund: String? = null
) {
    /** Beste Anzeigezeile für UI-Cards. */
    val displayName: String
        get() = handelsname?.takeIf { it.isNotEmpty() }
            ?: wirkstoff?.takeIf { it.isNotEmpty() }
            ?: pzn?.takeIf { it.isNotEmpty() }?.let { "Unbekanntes Präparat (PZN $it)" }
            ?: "Unbekanntes Präparat"

    /**
     * Wenn weder Handelsname noch Wirkstoff erkannt werden konnte,
     * brauchen wir Korrektur-Input vom User.
     */
    val needsManualName: Boolean
        get() = handelsname.isNullOrEmpty() && wirkstoff.isNullOrEmpty()
}
