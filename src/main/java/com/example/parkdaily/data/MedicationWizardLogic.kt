package com.example.parkdaily.data

/**
 * Reine Logik des Medikament-Einfüge-Assistenten, ohne Android- oder
 * kotlinx-Abhängigkeiten.
 */
object MedicationWizardLogic {

    enum class Step { FREQUENCY, TIME, SUMMARY }

    /** Eine Seite des Assistenten: welcher Schritt sichtbar ist und Fortschritt für "Schritt N von M". */
    data class Page(val step: Step, val timeIndex: Int?, val stepNumber: Int, val stepCount: Int = 3)

    private val defaultTimes = listOf("08:00", "12:00", "18:00", "21:00")

    /** "HH:mm" mit 0–23 Stunden und 0–59 Minuten, exakt zweistellig. */
    fun isValidTime(time: String): Boolean {
        val parts = time.trim().split(":")
        /**
         * The length check rejects "8:00" and "008:00", which toIntOrNull alone would accept.
         */
        if (parts.size != 2 || parts[0].length != 2 || parts[1].length != 2) return false
        /**
         * The digit check rejects signed parts such as "+1" that toIntOrNull would parse.
         */
        if (!parts[0].all { it.isDigit() } || !parts[1].all { it.isDigit() }) return false
        val h = parts[0].toIntOrNull() ?: return false
        val m = parts[1].toIntOrNull() ?: return false
        return h in 0..23 && m in 0..59
    }

    /**
     * Bereinigt Vorschlagszeiten:
     * leere, ungueltige und doppelte Eintraege werden verworfen, die uebrigen Werte
     * chronologisch sortiert.
     */
    fun normalizeSuggestedTimes(times: List<String>?): List<String> =
        (times ?: emptyList())
            .map { it.trim() }
            .filter(::isValidTime)
            .toCollection(LinkedHashSet())
            .sorted()

    /**
     * Default-Einnahmezeiten für N tägliche Gaben (mindestens eine). Bereits vorhandene gültige
     * Vorschlagszeiten haben Vorrang; nur fehlende Werte werden aus den App-Defaults
     * ergänzt. Für die ersten vier Gaben liegen diese tages-natürlich verteilt
     * (Morgen/Mittag/Abend/Nacht); darüber hinaus wird 08:00 verwendet.
     */
    fun timesForFrequency(frequency: Int, suggestions: List<String> = emptyList()): List<String> {
        // A zero or negative frequency still yields one time.
        val count = maxOf(1, frequency)
        val normalized = normalizeSuggestedTimes(suggestions)
        return List(count) { index ->
            when {
                // Example: frequency 3 with suggestions ["21:00", "08:00", "08:00"] normalizes to
                // ["08:00", "21:00"] and returns ["08:00", "21:00", "18:00"]. The default is
                // picked by position, so it can repeat a suggestion.
                index < normalized.size -> normalized[index]
                index < defaultTimes.size -> defaultTimes[index]
                else -> "08:00"
            }
        }
    }

    /** Fortschrittsanzeige: Häufigkeit = Schritt 1, Zeiten = Schritt 2, Übersicht = Schritt 3. */
    fun page(step: Step, timeIndex: Int? = null): Page {
        val n = when (step) {
            Step.FREQUENCY -> 1
            Step.TIME -> 2
            Step.SUMMARY -> 3
        }
        return Page(step, timeIndex, n, 3)
    }
}
