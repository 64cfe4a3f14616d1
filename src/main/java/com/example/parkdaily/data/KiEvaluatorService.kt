/*
 * Builds a short German free-text note for one day from a DailyLogItem and its MedIntakeItem list,
 * using only local rules and no medical judgement. Mood, motor symptoms, intakes and sleep are
 * checked in that order, and each adds at most one sentence. The sentences are joined with spaces,
 * and a fallback sentence is used when none applies. Until the check-in is done, only a fixed hint
 * is returned.
 */
package com.example.parkdaily.data

object KiEvaluatorService {

    const val MEDICAL_DISCLAIMER: String =
        "Keine Diagnose. Bei anhaltenden oder starken Beschwerden bitte den behandelnden Arzt ansprechen."

    /**
     * Erklärende, rein lokale Freitext-Auswertung (keine medizinische Beurteilung).
     */
    fun evaluate(dailyLog: DailyLogItem, intakes: List<MedIntakeItem>): String {
        // Without a completed check-in, the intakes are ignored and nothing else is evaluated.
        if (!dailyLog.checkinDone) {
            return "Nach dem Tages-Check-in erscheint hier eine kurze Einschätzung."
        }

        val parts = mutableListOf<String>()

        // A null mood adds no sentence; 1–2 reads as strained, 3 as middle, and anything above 3
        // as positive.
        dailyLog.mood?.let { mood ->
            when {
                mood <= 2 -> parts.add("Die Stimmung wirkt heute belastet.")
                mood == 3 -> parts.add("Die Stimmung ist im mittleren Bereich.")
                else -> parts.add("Die Stimmung wird eher positiv eingeschätzt.")
            }
        }

        // Only recorded values are averaged: rigor 5, tremor 3 and a null freezing give 4.0, which
        // hits the top band.
        val motorSymptoms = listOfNotNull(dailyLog.rigor, dailyLog.tremor, dailyLog.freezing)
        if (motorSymptoms.isNotEmpty()) {
            val avgMotor = motorSymptoms.average()
            when {
                avgMotor >= 4.0 -> parts.add("Motorische Symptome (Rigor/Tremor/Freezing) sind spürbar erhöht notiert.")
                avgMotor >= 2.5 -> parts.add("Motorik ist mäßig belastet — Bewegung und pünktliche Medikamente können unterstützen.")
                else -> parts.add("Motorische Symptome sind eher niedrig eingetragen.")
            }
        }

        // An intake with takenAt set counts as taken whatever its status. Open means not taken and
        // still pending or missed.
        val pending = intakes.count { it.takenAt == null && (it.status == MedStatus.pending || it.status == MedStatus.missed) }
        val taken = intakes.count { it.takenAt != null }
        when {
            // If intakes exist but none is open and none has takenAt, this section adds nothing.
            intakes.isEmpty() -> parts.add("Heute sind keine Einnahmen geplant.")
            pending > 0 -> parts.add("$pending Medikamenten-Einnahme(n) sind noch offen.")
            taken > 0 -> parts.add("Die geplanten Einnahmen für den erfassten Zeitraum sind erledigt.")
        }

        // Only a rating of 2 or lower is mentioned; better sleep adds no sentence.
        dailyLog.sleepQuality?.let { sq ->
            if (sq <= 2) {
                parts.add("Der Schlaf wurde als eher schlecht bewertet — Erholung kann den Tag spürbar beeinflussen.")
            }
        }

        // Reachable only when intakes exist but add no sentence, and mood, motor and sleep add
        // none either.
        if (parts.isEmpty()) {
            parts.add("Check-in ist erfasst. Behalte deinen gewohnten Rhythmus bei Bewegung und Medikamenten.")
        }
        return parts.joinToString(" ")
    }
}
