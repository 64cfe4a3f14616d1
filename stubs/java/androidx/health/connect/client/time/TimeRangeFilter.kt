// Stand-in for androidx.health.connect.client.time.TimeRangeFilter (see HealthConnectClient.kt).
package androidx.health.connect.client.time

import java.time.Instant

class TimeRangeFilter private constructor(val startTime: Instant, val endTime: Instant) {
    companion object {
        /**
         * Library also offers before and after.
         */
        fun between(startTime: Instant, endTime: Instant): TimeRangeFilter = TimeRangeFilter(startTime, endTime)
    }
}
