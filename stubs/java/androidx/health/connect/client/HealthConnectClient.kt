// Stand-in for androidx.health.connect.client.HealthConnectClient (Health Connect, the device's health
// store, is another program; the connect-client library is not on the class path). It holds, for this
// process, what a test or try puts in: the availability (sdkStatus), the granted permissions
// (PermissionController) and the records (insertRecords); reads and aggregates are computed from them.
package androidx.health.connect.client

import android.content.Context
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse

class HealthConnectClient private constructor() {
    val permissionController = PermissionController()
    private val records = mutableListOf<Record>()

    suspend fun insertRecords(records: List<Record>) {
        synchronized(this.records) { this.records += records }
    }

    /** Records of the requested type that start inside the time range. */
    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val filter = request.timeRangeFilter
        // The library's readRecords throws SecurityException when the read permission is missing
        // and returns results in pages of the request's page size. Here no permission is checked
        // and every match comes back in one response.
        val found = synchronized(records) { records.toList() }
            .filter { request.recordType.isInstance(it) }
            .filter { it !is IntervalRecord || (!it.startTime.isBefore(filter.startTime) && it.startTime.isBefore(filter.endTime)) }
            .map { @Suppress("UNCHECKED_CAST") (it as T) }
        return ReadRecordsResponse(found)
    }

    suspend fun aggregate(request: AggregateRequest): AggregationResult {
        val all = synchronized(records) { records.toList() }
        return AggregationResult(request.metrics.associateWith { it.compute(all, request.timeRangeFilter) })
    }

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3

        /** Whether Health Connect is installed on this device: unavailable until a test or try says so. */
        @Volatile var sdkStatus: Int = SDK_UNAVAILABLE

        private val client by lazy { HealthConnectClient() }

        /**
         * The context is ignored and the settable sdkStatus is returned, where the library asks
         * the device whether the Health Connect provider is there.
         */
        fun getSdkStatus(context: Context): Int = sdkStatus

        fun getOrCreate(context: Context): HealthConnectClient {
            check(sdkStatus == SDK_AVAILABLE) { "Health Connect is not available on this device" }
            return client
        }
    }
}
