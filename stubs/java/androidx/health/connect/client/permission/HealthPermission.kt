// Stand-in for androidx.health.connect.client.permission.HealthPermission (see HealthConnectClient.kt):
// the read permission names the manifest declares, per record type.
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import kotlin.reflect.KClass

class HealthPermission private constructor() {
    companion object {
        /**
         * Any other record type throws here, while the library names a read permission for every
         * record type.
         */
        fun getReadPermission(recordType: KClass<out Record>): String = "android.permission.health.READ_" + when (recordType) {
            StepsRecord::class -> "STEPS"
            SleepSessionRecord::class -> "SLEEP"
            HeartRateRecord::class -> "HEART_RATE"
            else -> throw IllegalArgumentException("No read permission for $recordType")
        }
    }
}
