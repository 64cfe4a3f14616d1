// Stand-in for the androidx.health.connect.client.records types that HealthConnectService reads (see
// HealthConnectClient.kt), each with the aggregate metric it asks for.
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.AggregateMetric
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToLong

interface Record

interface IntervalRecord : Record {
    val startTime: Instant
    val endTime: Instant
}

/**
 * Nothing is checked here, unlike the library, which rejects a start not before the end or a count
 * outside its allowed range.
 */
class StepsRecord(override val startTime: Instant, override val endTime: Instant, val count: Long) : IntervalRecord {
    companion object {
        /** Steps in the range; a record reaching over an edge counts in proportion to its overlap. */
        val COUNT_TOTAL = AggregateMetric<Long>("Steps_count_total") { records, range ->
            val parts = records.filterIsInstance<StepsRecord>().mapNotNull { r ->
                val whole = Duration.between(r.startTime, r.endTime).toMillis()
                val inside = Duration.between(maxOf(r.startTime, range.startTime), minOf(r.endTime, range.endTime)).toMillis()
                when {
                    whole == 0L -> r.count.toDouble().takeIf { !r.startTime.isBefore(range.startTime) && r.startTime.isBefore(range.endTime) }
                    inside <= 0L -> null
                    else -> r.count * inside.toDouble() / whole
                }
            }
            if (parts.isEmpty()) null else parts.sum().roundToLong()
        }
    }
}

class SleepSessionRecord(override val startTime: Instant, override val endTime: Instant) : IntervalRecord

class HeartRateRecord(override val startTime: Instant, override val endTime: Instant, val samples: List<Sample>) : IntervalRecord {
    class Sample(val time: Instant, val beatsPerMinute: Long)

    companion object {
        /** Mean of the samples taken inside the range. */
        val BPM_AVG = AggregateMetric<Long>("HeartRateSeries_bpm_avg") { records, range ->
            val bpm = records.filterIsInstance<HeartRateRecord>().flatMap { it.samples }
                .filter { !it.time.isBefore(range.startTime) && it.time.isBefore(range.endTime) }
                .map { it.beatsPerMinute }
            if (bpm.isEmpty()) null else bpm.average().roundToLong()
        }
    }
}
