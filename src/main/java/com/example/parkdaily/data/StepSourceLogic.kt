/*
 * Picks one step count, preferring Health Connect, then the pedometer, then the manual value; a
 * source wins whenever its value is non-null, even when it is zero.
 */
package com.example.parkdaily.data

import kotlin.math.max

object StepSourceLogic {
    enum class Source(val label: String) {
        HEALTH_CONNECT("Health Connect"),
        PEDOMETER("Schrittzähler"),
        MANUAL("Manuell")
    }

    data class StepValue(val count: Int, val source: Source)

    fun resolveStepValue(
        healthSteps: Double?,
        pedometerSteps: Double?,
        manualSteps: Double
    ): StepValue {
        return when {
            // Rounds to a whole step and clamps negatives to zero, so 99.6 gives 100 and -3.2
            // gives 0.
            healthSteps != null -> StepValue(max(0, kotlin.math.round(healthSteps).toInt()), Source.HEALTH_CONNECT)
            pedometerSteps != null -> StepValue(max(0, kotlin.math.round(pedometerSteps).toInt()), Source.PEDOMETER)
            else -> StepValue(max(0, kotlin.math.round(manualSteps).toInt()), Source.MANUAL)
        }
    }
}
