package com.example.parkdaily.data

import java.util.UUID
import kotlinx.serialization.Serializable

/** Ein eingetragenes Medikament mit Einnahmezeiten, optionalen Katalogdaten und Bestand. */
@Serializable
data class MedicationItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val dose: String,
    var times: List<String>,
    val isLevodopa: Boolean,
    val catalogId: String? = null,
    val strengthId: String? = null,
    val drugClass: MedDrugClass,
    val strengthLabel: String? = null,
    val activeMgPerUnit: Double? = null,
    val leddFactor: Double? = null,
    val levodopaBoostFactor: Double? = null,
    /** Tabletten/Einheiten pro Einnahme (z. B. 1.67 oder 2). Standard 1.0. */
    val unitsPerIntake: Double = 1.0,
    val stockUnits: Int? = null
) {
    val isRotigotinePatch: Boolean get() = catalogId == "rotigotin"

    val isOpicapone: Boolean get() = catalogId == "opicapon"

    /** Reichweite in Tagen: Bestand ÷ (Einheiten pro Einnahme × Einnahmen pro Tag); null ohne Bestand oder Einnahmen. */
    val daysOfStockRemaining: Double?
        get() {
            val stock = stockUnits ?: return null
            // Example: 30 units, 1.5 units per intake, 2 times a day gives 10.0 days.
            val perDay = unitsPerIntake * times.size
            // Returns null when there are no times or zero units per intake, instead of dividing
            // by zero.
            return if (perDay <= 0.0) null else stock / perDay
        }

    /**
     * Without stock data or intakes this is never low; otherwise five days or less counts as low.
     */
    val isLowStock: Boolean get() = (daysOfStockRemaining ?: Double.MAX_VALUE) <= 5.0

    /** Kurze Zeile für Übersichtslisten. */
    val listTitle: String
        get() {
            val raw = name.trim()
            if (raw.length <= 22) return raw
            val stop = listOf(" mg/", " mg ", " \u00b5g", " mcg", " transderm", " Filmtablette", " Tablette", " Kapsel", " Pflaster")
            var s = raw
            for (mark in stop) {
                // Only the first marker in list order is cut, even if a later marker appears
                // earlier in the name.
                val i = s.indexOf(mark, ignoreCase = true)
                if (i != -1) {
                    s = s.substring(0, i).trim()
                    break
                }
            }
            val trimmedTokens = s.split(" ").filter { it.isNotEmpty() }.toMutableList()
            // Abschließende reine Zahlenangaben (z. B. Stärken) entfernen
            while (trimmedTokens.isNotEmpty() && trimmedTokens.last().all { it.isDigit() || it == '.' || it == ',' }) {
                trimmedTokens.removeAt(trimmedTokens.size - 1)
            }
            val short = trimmedTokens.joinToString(" ")
            // If nothing is left, use the first 22 characters; otherwise keep at most the first
            // two words.
            return if (trimmedTokens.size <= 2 && short.length <= 22) short.ifEmpty { raw.take(22) }
            else trimmedTokens.take(2).joinToString(" ")
        }

    /** Rest des Namens nach dem Listentitel, oder null, wenn nichts übrig bleibt. */
    val listDetail: String?
        get() {
            val raw = name.trim()
            val t = listTitle
            if (raw.equals(t, ignoreCase = true)) return null
            // If the title is not a prefix, for example after collapsed double spaces, return the
            // whole name.
            return if (raw.startsWith(t, ignoreCase = true)) raw.substring(t.length).trim().ifEmpty { null }
            else raw
        }
}
