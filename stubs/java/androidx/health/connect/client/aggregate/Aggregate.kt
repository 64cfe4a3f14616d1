// Stand-in for androidx.health.connect.client.aggregate.AggregateMetric and AggregationResult (see
// HealthConnectClient.kt): a metric computes its value from the stored records inside a time range.
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter

class AggregateMetric<T : Any> internal constructor(
    val metricKey: String,
    internal val compute: (List<Record>, TimeRangeFilter) -> T?,
)

class AggregationResult internal constructor(private val values: Map<AggregateMetric<*>, Any?>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}
