/*
 * Turns the records held in a DataStore into two plain-text German reports: a multi-day report and
 * a summary of today. buildReport builds a list of day keys running back from today and uses it to
 * filter logs, fluctuations and Health Connect values. It then walks the same days again with a
 * second calendar to write one block per active day. buildTodaySummary reads only today's key and
 * combines the score, the medication intakes, the day plan and the check-in. Both collect lines in
 * a mutable list, join them with "\n" and stamp the creation time through formatDateTime.
 */
package com.example.parkdaily.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds shareable text reports: a multi-day report for neurologist appointments
 * and a summary of today.
 */
object ExportService {

    fun buildReport(days: Int, store: DataStore, plans: List<DayPlan>): String {
        val streak = ScoringService.streak(store)
        val history = ScoringService.history(days, store)
        val badges = store.badges()
        val meds = store.medications()

        // These averages use integer division and truncate, so scores of 70, 65 and 61 give 196 /
        // 3 = 65. An empty history yields 0 rather than dividing by zero.
        val avgScore = if (history.isEmpty()) 0 else history.sumOf { it.score } / history.size
        val avgMed = if (history.isEmpty()) 0 else history.sumOf { it.medPunctuality } / history.size

        val lines = mutableListOf<String>()
        lines += "ParkDaily — Bericht für Neurologen-Termin"
        lines += "Erstellt: ${formatDateTime(System.currentTimeMillis())}"
        lines += ""
        lines += "=== ZUSAMMENFASSUNG ==="
        lines += "Streak (Score ≥ 60): $streak Tage"
        lines += "Ø Tages-Score ($days Tage): $avgScore/100"
        lines += "Ø Medikamenten-Pünktlichkeit: $avgMed%"
        lines += "Verdiente Badges: ${badges.size}"
        lines += ""

        lines += "=== MEDIKAMENTE ==="
        if (meds.isEmpty()) {
            lines += "Keine Medikamente eingetragen."
        } else {
            // The LEDD total and its disclaimer appear only when at least one medication could be
            // scored. Medications that could not be scored are still listed below and counted
            // afterwards.
            val ledd = LeddService.summary(meds)
            if (ledd.hasCalculated) {
                lines += "Geschätzte LEDD: ${ledd.formattedTotal} mg/Tag (Intensität: ${ledd.intensity.label})"
                lines += "Hinweis: LEDD-Schätzung, keine ärztliche Berechnung."
            }
            meds.forEach { m ->
                lines += "- ${m.name} ${m.dose} um ${m.times.joinToString(", ")}" +
                    " (${m.drugClass.label})"
            }
            if (ledd.unscoredCount > 0) {
                // This picks the singular or plural noun, so a count of 1 reads "Eintrag" and any
                // larger count reads "Einträge".
                val s = if (ledd.unscoredCount == 1) "Eintrag" else "Einträge"
                lines += "(${ledd.unscoredCount} $s ohne berechenbare LEDD)"
            }
        }
        lines += ""

        lines += "=== PROFIL ==="
        val profile = store.profile()
        // A missing stage or diagnosis age prints as "k. A." instead of "null".
        lines += "Stadium (H&Y, Selbstauskunft): ${profile.hoehnYahrStage?.toString() ?: "k. A."}"
        lines += "Alter bei Diagnose: ${profile.diagnosisAge?.toString() ?: "k. A."}"
        if (profile.isEarlyOnset) lines += "Hinweis: früh beginnende Parkinson-Erkrankung (Diagnose < 50)."

        // Collect daily logs for the window
        val cal = java.util.Calendar.getInstance()
        // The key is computed before `also` moves the calendar back one day. Index 0 is therefore
        // today, and days = 3 yields today, yesterday and the day before. A days value of 0 gives
        // an empty list, which empties every filtered section below.
        val dayKeys = (0 until days).map { i ->
            DailyPlanService.todayKey(cal.timeInMillis).also { cal.add(java.util.Calendar.DAY_OF_YEAR, -1) }
        }
        // Days with no stored log are dropped, so the averages below cover only logged days, not
        // the whole window.
        val logsInRange = dayKeys.mapNotNull { store.existingLog(it) }

        lines += ""
        lines += "=== NICHT-MOTORISCHE SYMPTOME ($days Tage) ==="
        val sleepValues = logsInRange.mapNotNull { it.sleepQuality }
        val concentrationValues = logsInRange.mapNotNull { it.concentration }
        // A missing rating counts as 0. Only values above 1 count as a day "über leicht".
        val dizzinessDays = logsInRange.filter { (it.dizzinessOnStanding ?: 0) > 1 }
        val constipationDays = logsInRange.filter { (it.constipation ?: 0) > 1 }
        val rbdCount = logsInRange.count { it.rbdActedDreams == true }

        // "Keine Daten" appears only when every non-motor measure is empty. Otherwise the
        // dizziness, constipation and RBD lines print even when their counts are zero.
        if (sleepValues.isEmpty() && concentrationValues.isEmpty() &&
            dizzinessDays.isEmpty() && constipationDays.isEmpty() && rbdCount == 0) {
            lines += "Keine Daten"
        } else {
            if (sleepValues.isNotEmpty()) {
                // Values are averaged as a double and shown to one decimal with a German comma, so
                // ratings 3 and 4 print as "3,5".
                val avg = sleepValues.sum().toDouble() / sleepValues.size
                lines += "Ø Schlafqualität: ${"%.1f".format(Locale.GERMANY, avg)}/5"
            }
            if (concentrationValues.isNotEmpty()) {
                val avg = concentrationValues.sum().toDouble() / concentrationValues.size
                lines += "Ø Konzentration: ${"%.1f".format(Locale.GERMANY, avg)}/5"
            }
            // The maximum is taken only over the days already filtered, so any non-zero result is
            // at least 2. When no day qualifies the fallback is 0.
            val maxDizziness = dizzinessDays.mapNotNull { it.dizzinessOnStanding }.maxOrNull() ?: 0
            lines += "Schwindel beim Aufstehen: ${dizzinessDays.size} Tage über leicht (max. $maxDizziness/3)"
            val maxConstipation = constipationDays.mapNotNull { it.constipation }.maxOrNull() ?: 0
            lines += "Verstopfung: ${constipationDays.size} Tage über leicht (max. $maxConstipation/3)"
            lines += "Nächte mit ausgelebten Träumen (RBD): $rbdCount"
        }

        lines += ""
        lines += "=== WEARING-OFF / ON-OFF ==="
        // Fluctuations are matched by their dateKey against the window keys, not by timestamp.
        val fluctuationsInRange = store.allFluctuations().filter { it.dateKey in dayKeys }
        if (fluctuationsInRange.isEmpty()) {
            lines += "Keine Daten"
        } else {
            val offEpisodes = fluctuationsInRange.filter { it.state == FluctuationState.OFF }
            val offDoseMinutes = offEpisodes.mapNotNull { it.minutesSinceLastDose }
            val dyskinesiaCount = fluctuationsInRange.count { it.state == FluctuationState.DYSKINESIA }
            lines += "OFF-Episoden: ${offEpisodes.size}"
            if (offDoseMinutes.isNotEmpty()) {
                val avg = offDoseMinutes.sum().toDouble() / offDoseMinutes.size
                // "%.0f" rounds to whole minutes, so an average of 92.5 can print as 92 or 93
                // depending on the rounding mode.
                lines += "Ø Zeit seit letzter Einnahme bei OFF: ${"%.0f".format(Locale.GERMANY, avg)} Min."
            }
            lines += "Dyskinesie-Meldungen: $dyskinesiaCount"
        }

        lines += ""
        lines += "=== AKTIVITÄT & VITALDATEN (Health Connect) ==="
        val stepsInRange = dayKeys.mapNotNull { store.steps(it) }
        // Days absent from the sleep or heart-rate maps are skipped. Each average is therefore
        // taken over the days that have data.
        val sleepInRange = dayKeys.mapNotNull { store.allSleepMinutes()[it] }
        val hrInRange = dayKeys.mapNotNull { store.allHeartRates()[it] }
        if (stepsInRange.isEmpty() && sleepInRange.isEmpty() && hrInRange.isEmpty()) {
            lines += "Keine Daten"
        } else {
            if (stepsInRange.isNotEmpty()) {
                lines += "Ø Schritte/Tag: ${stepsInRange.sum() / stepsInRange.size} " +
                    "(bester Tag: ${stepsInRange.max()})"
            }
            if (sleepInRange.isNotEmpty()) {
                val avgMin = sleepInRange.sum() / sleepInRange.size
                // With integer minutes, an average of 452 prints as "7h 32m". The %02d pads 5
                // minutes to "05".
                lines += "Ø Schlaf/Nacht: ${avgMin / 60}h ${"%02d".format(Locale.GERMANY, avgMin % 60)}m"
            }
            if (hrInRange.isNotEmpty()) {
                lines += "Ø Ruheherzfrequenz: ${hrInRange.sum() / hrInRange.size} bpm"
            }
        }

        lines += ""
        lines += "=== TAGESVERLAUF ==="
        // A fresh calendar is needed because cal has already been moved back days times while
        // building dayKeys.
        val loopCal = java.util.Calendar.getInstance()
        for (i in 0 until days) {
            val key = DailyPlanService.todayKey(loopCal.timeInMillis)
            val log = store.existingLog(key) ?: DailyLogItem(dateKey = key)
            val intakes = store.intakes(key)
            val dayFluctuations = store.fluctuations(key)
            // A day with no stored log, no intakes and no fluctuations is skipped. The calendar
            // must still move back before continue, or the loop would read the same day again.
            if (store.existingLog(key) == null && intakes.isEmpty() && dayFluctuations.isEmpty()) {
                loopCal.add(java.util.Calendar.DAY_OF_YEAR, -1)
                continue
            }
            // A stored log with no completed blocks, no check-in, no intakes and no fluctuations
            // is also left out of the timeline.
            if (log.completedBlocks.isEmpty() && intakes.isEmpty() && !log.checkinDone
                && dayFluctuations.isEmpty()) {
                loopCal.add(java.util.Calendar.DAY_OF_YEAR, -1)
                continue
            }
            lines += ""
            lines += key
            lines += "  Score: ${log.score}/100"
            if (log.checkinDone) {
                // A completed check-in with a missing mood or rigor prints 0 rather than omitting
                // the value.
                lines += "  Symptome: Stimmung ${log.mood ?: 0}/5, Rigor ${log.rigor ?: 0}/5"
            }
            if (log.completedBlocks.isNotEmpty()) {
                lines += "  Übungen: ${log.completedBlocks.joinToString(", ")}"
            }
            val hasNonMotor = log.sleepQuality != null || log.concentration != null ||
                log.dizzinessOnStanding != null || log.constipation != null || log.rbdActedDreams != null
            if (hasNonMotor) {
                val parts = mutableListOf<String>()
                log.sleepQuality?.let { parts += "Schlaf $it/5" }
                log.concentration?.let { parts += "Konzentration $it/5" }
                log.dizzinessOnStanding?.let { parts += "Schwindel $it/3" }
                log.constipation?.let { parts += "Verstopfung $it/3" }
                // Only a true value adds the RBD note, while a false value still counts toward
                // hasNonMotor above.
                if (log.rbdActedDreams == true) parts += "Träume ausgelebt"
                lines += "  Nicht-motorisch: ${parts.joinToString(", ")}"
            }
            val offCount = dayFluctuations.count { it.state == FluctuationState.OFF }
            if (offCount > 0) lines += "  OFF-Episoden: $offCount"
            store.steps(key)?.let { lines += "  Schritte: $it" }
            // This is the single place where a printed day steps back to the previous calendar
            // day.
            loopCal.add(java.util.Calendar.DAY_OF_YEAR, -1)
        }

        lines += ""
        lines += "---"
        lines += "Selbst dokumentierte Daten aus ParkDaily."
        return lines.joinToString("\n")
    }

    /**
     * Summarises only today's key. The plans are passed to DailyPlanService.dayPlan to add today's
     * theme and focus when a plan is found.
     */
    fun buildTodaySummary(store: DataStore, plans: List<DayPlan>): String {
        val key = DailyPlanService.todayKey()
        val score = ScoringService.calculate(key, store)
        val log = store.existingLog(key) ?: DailyLogItem(dateKey = key)
        val intakes = store.intakes(key)
        // An intake counts as open only when it has no takenAt and its status is pending or
        // missed. An intake with any other status and no takenAt falls in neither this list nor
        // the taken list.
        val pending = intakes.filter { it.takenAt == null && (it.status == MedStatus.pending || it.status == MedStatus.missed) }
        val taken = intakes.filter { it.takenAt != null }
        val plan = DailyPlanService.dayPlan(plans)
        val meds = store.medications()

        val lines = mutableListOf<String>()
        lines += "ParkDaily — Heute im Überblick"
        lines += "Datum: $key"
        lines += "Erstellt: ${formatDateTime(System.currentTimeMillis())}"
        lines += ""
        lines += "Score heute: ${score.total}/100 (${ScoringService.label(score.total)})"
        lines += "Übungen: ${score.exercises}/40 · Ernährung: ${score.nutrition}/20 · Medikamente: ${score.medications}/30 · Check-in: ${score.checkin}/10"
        lines += ""
        if (plan != null) {
            lines += "Tages-Thema: ${plan.theme}"
            lines += "Fokus: ${plan.focus}"
            lines += ""
        }
        lines += "=== MEDIKAMENTE HEUTE ==="
        if (intakes.isEmpty()) {
            // This separates having no medications at all from having medications but no intakes
            // scheduled today.
            lines += if (meds.isEmpty()) "Keine Medikamente eingetragen." else "Keine Einnahmen für heute geplant."
        } else {
            lines += "Eingenommen: ${taken.size}/${intakes.size}"
            if (pending.isNotEmpty()) {
                lines += "Noch offen:"
                pending.forEach { p ->
                    val medName = meds.firstOrNull { it.id == p.medicationId }?.name ?: "Medikament"
                    val medDose = meds.firstOrNull { it.id == p.medicationId }?.dose ?: ""
                    // A missed status adds the "(überfällig)" marker to the open intake.
                    val flag = if (p.status == MedStatus.missed) " (überfällig)" else ""
                    lines += "- $medName $medDose um ${p.originalTime}$flag"
                }
            }
        }
        lines += ""
        lines += "=== ÜBUNGEN ==="
        // The section reports "nothing done" only when there are no completed blocks and the
        // balance block is not marked true. A null balanceBlockDone is treated like false.
        if (log.completedBlocks.isEmpty() && log.balanceBlockDone != true) {
            lines += "Noch keine Übungsblöcke abgeschlossen."
        } else {
            if (log.completedBlocks.isNotEmpty()) lines += "Erledigt: ${log.completedBlocks.joinToString(", ")}"
            if (log.balanceBlockDone == true) lines += "Balance: erledigt"
        }
        // Each check-in rating prints only when it is non-null. A completed check-in with no
        // ratings therefore shows just the heading.
        if (log.checkinDone) {
            lines += ""
            lines += "=== CHECK-IN ==="
            log.mood?.let { lines += "Stimmung: $it/5" }
            log.rigor?.let { lines += "Rigor: $it/5" }
            log.tremor?.let { lines += "Tremor: $it/5" }
            log.freezing?.let { lines += "Freezing: $it/5" }
        }
        // Only OFF episodes are counted here. The section is omitted entirely when there are none.
        val offs = store.fluctuations(key).count { it.state == FluctuationState.OFF }
        if (offs > 0) {
            lines += ""
            lines += "OFF-Meldungen heute: $offs"
        }
        lines += ""
        lines += "---"
        lines += "Geteilt aus ParkDaily. Keine ärztliche Diagnose."
        return lines.joinToString("\n")
    }

    /**
     * A new SimpleDateFormat is created per call, since the class is not thread-safe. It formats
     * in the device's default time zone as two-digit day, month and year followed by hour and
     * minute.
     */
    private fun formatDateTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd.MM.yy, HH:mm", Locale.GERMANY)
        return sdf.format(Date(timestamp))
    }
}
