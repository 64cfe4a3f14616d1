// Stand-in for androidx.health.connect.client.response.ReadRecordsResponse (see HealthConnectClient.kt).
package androidx.health.connect.client.response

import androidx.health.connect.client.records.Record

/**
 * Lacks the library's pageToken.
 */
class ReadRecordsResponse<T : Record> internal constructor(val records: List<T>)
