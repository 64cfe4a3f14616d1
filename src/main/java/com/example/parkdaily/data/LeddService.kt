/*
 * Adds up a daily LEDD total over a medication list. baseDailyLedd scores one medication from its
 * per-unit mg, units per intake, number of scheduled times and leddFactor. summary adds these
 * values, multiplies plain levodopa by the largest COMT boost and counts the medications it could
 * not score. Summary then sorts the total into a TherapyIntensity band and formats it for display.
 */
package com.example.parkdaily.data

import java.util.Locale
import kotlin.math.roundToInt

object LeddService {

    /**
     * Returns null when mg or the factor is missing or the factor is not positive, so summary
     * counts the medication as unscored. COMT returns 0.0 instead.
     */
    fun baseDailyLedd(med: MedicationItem): Double? {
        if (med.drugClass == MedDrugClass.comt) return 0.0
        val mg = med.activeMgPerUnit ?: return null
        val ledd = med.leddFactor ?: return null
        if (ledd <= 0.0) return null
        // Negative units clamp to 0; 1.5 units × 3 times × 100 mg × factor 1.0 gives 450.
        val units = med.unitsPerIntake.coerceAtLeast(0.0)
        val intakes = med.times.size.toDouble()
        return units * intakes * mg * ledd
    }

    fun summary(medications: List<MedicationItem>): Summary {
        var levodopaPlain = 0.0
        var levodopaAlreadyCombined = 0.0
        var other = 0.0
        var hasCalculated = false
        var unscored = 0
        // Only the largest boost is kept; several COMT entries never add up. A value of 0 means no
        // boost.
        var maxBoost = 0.0

        for (med in medications) {
            when {
                // COMT inhibitors add no LEDD of their own; they boost plain levodopa instead
                med.drugClass == MedDrugClass.comt -> {
                    val boost = med.levodopaBoostFactor
                    if (boost != null && boost > 0) {
                        hasCalculated = true
                        maxBoost = maxOf(maxBoost, boost)
                    } else if (med.catalogId == null) {
                        unscored++
                    }
                }
                else -> {
                    val base = baseDailyLedd(med)
                    if (base == null) {
                        unscored++
                    } else {
                        hasCalculated = true
                        if (med.drugClass == MedDrugClass.levodopa) {
                            // A factor above 1 means the boost is already part of the product
                            val factor = med.leddFactor ?: 1.0
                            // Factors up to 1.01, including a missing factor treated as 1.0, count
                            // as plain levodopa and so get boosted.
                            if (factor > 1.01) levodopaAlreadyCombined += base
                            else levodopaPlain += base
                        } else {
                            other += base
                        }
                    }
                }
            }
        }

        // The boost adds on top of plain levodopa: 300 mg plain with boost 0.33 adds 99, for 399.
        val boostedLevodopa = levodopaPlain * maxBoost
        val total = levodopaPlain + levodopaAlreadyCombined + boostedLevodopa + other

        return Summary(
            totalMg = total,
            hasCalculated = hasCalculated,
            unscoredCount = unscored,
        )
    }

    data class Summary(
        val totalMg: Double,
        val hasCalculated: Boolean,
        val unscoredCount: Int,
    ) {
        /**
         * Below 400 is LOW, 400 through 800 is MEDIUM, and above 800 is HIGH; for example, 800
         * stays MEDIUM.
         */
        val intensity: TherapyIntensity
            get() = when {
                !hasCalculated -> TherapyIntensity.UNKNOWN
                totalMg < 400 -> TherapyIntensity.LOW
                totalMg <= 800 -> TherapyIntensity.MEDIUM
                else -> TherapyIntensity.HIGH
            }

        val formattedTotal: String
            get() = when {
                !hasCalculated -> "—"
                // Under 10 shows one decimal with a dot (7.26 becomes "7.3"); larger totals round
                // to whole mg (450.6 becomes "451").
                totalMg < 10 -> String.format(Locale.US, "%.1f", totalMg)
                else -> totalMg.roundToInt().toString()
            }
    }

    enum class TherapyIntensity(val label: String) {
        UNKNOWN("nicht berechenbar"),
        LOW("niedrig"),
        MEDIUM("mittel"),
        HIGH("hoch"),
    }
}
