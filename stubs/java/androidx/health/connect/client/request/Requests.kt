// Stand-in for androidx.health.connect.client.request.AggregateRequest and ReadRecordsRequest (see
// HealthConnectClient.kt).
package androidx.health.connect.client.request

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

class AggregateRequest(val metrics: Set<AggregateMetric<*>>, val timeRangeFilter: TimeRangeFilter)

/**
 * Lacks the library's dataOriginFilter, ascendingOrder, pageSize and pageToken.
 */
class ReadRecordsRequest<T : Record>(val recordType: KClass<T>, val timeRangeFilter: TimeRangeFilter)
