/*
 * Finds the two-hour clock window holding the most OFF entries in the fluctuation logs, keeps it
 * only when it clearly beats an even spread over the day, and turns it into a hint text when the
 * current hour falls inside it. activeHint recomputes riskWindow on every call, and nothing is
 * stored between calls.
 */
package com.example.parkdaily.data

import java.util.Calendar

/**
 * Erkennt ein wiederkehrendes "OFF-Risiko-Zeitfenster" aus dem Fluktuations-Tagebuch.
 * Rein lokal, deterministisch, medizinisch neutral formuliert (kein "Warnung"/"Notfall").
 */
object OffRiskService {

    data class RiskWindow(
        val startHour: Int,   // 0..23
        val count: Int,       // OFF-Vorkommen im Fenster
        val total: Int        // OFF-Vorkommen gesamt
    )

    private const val MIN_SAMPLES = 5
    private const val WINDOW_SPAN_HOURS = 2

    fun riskWindow(logs: List<FluctuationLog>): RiskWindow? {
        // Hours are read in the device's default time zone through Calendar.
        val offHours = logs.filter { it.state == FluctuationState.OFF }.map { log ->
            Calendar.getInstance().apply { timeInMillis = log.timestamp }.get(Calendar.HOUR_OF_DAY)
        }
        if (offHours.size < MIN_SAMPLES) return null

        var bestStart = 0
        var bestCount = -1
        for (start in 0 until 24) {
            // Modulo wraps past midnight, so start 23 covers hours 23 and 0.
            val window = (0 until WINDOW_SPAN_HOURS).map { (start + it) % 24 }.toSet()
            val c = offHours.count { it in window }
            // The strict comparison keeps the earliest start when counts tie.
            if (c > bestCount) { bestCount = c; bestStart = start }
        }
        // Kein Fenster finden, wenn kein klares Muster existiert (z. B. gleichverteilt).
        val baselineExpected = offHours.size.toDouble() * WINDOW_SPAN_HOURS / 24.0
        // Example: 30 OFF entries give a baseline of 2.5 and a threshold of 4.0, while 12 entries
        // fall back to the floor of 2.0.
        val threshold = maxOf(baselineExpected * 1.6, 2.0)
        if (bestCount < threshold) return null

        return RiskWindow(startHour = bestStart, count = bestCount, total = offHours.size)
    }

    /** Nur wenn die *aktuelle* Uhrzeit im ermittelten Risiko-Fenster liegt. */
    fun activeHint(logs: List<FluctuationLog>, nowMillis: Long = System.currentTimeMillis()): String? {
        val window = riskWindow(logs) ?: return null
        val currentHour = Calendar.getInstance().apply { timeInMillis = nowMillis }.get(Calendar.HOUR_OF_DAY)
        val hours = (0 until WINDOW_SPAN_HOURS).map { (window.startHour + it) % 24 }.toSet()
        if (currentHour !in hours) return null

        // The end hour wraps as well, so start 23 reads as 23 to 1.
        val endHour = (window.startHour + WINDOW_SPAN_HOURS) % 24
        return "Erfahrungsgemäß häufen sich deine OFF-Phasen zwischen ${window.startHour} und $endHour Uhr — du bist gerade in diesem Zeitfenster. Achte auf Anzeichen und ggf. dein Medikamenten-Timing."
    }
}
