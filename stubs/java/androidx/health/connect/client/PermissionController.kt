// Stand-in for androidx.health.connect.client.PermissionController (see HealthConnectClient.kt): the
// permissions this app holds in Health Connect, and the contract that asks the user for them. The
// permission screen belongs to Health Connect; the result it returns (the EXTRA_PERMISSIONS names the
// user granted) is recorded as granted.
package androidx.health.connect.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class PermissionController internal constructor() {

    suspend fun getGrantedPermissions(): Set<String> = synchronized(granted) { granted.toSet() }

    suspend fun revokeAllPermissions() {
        synchronized(granted) { granted.clear() }
    }

    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.health.ACTION_REQUEST_PERMISSIONS"
        const val EXTRA_PERMISSIONS = "androidx.health.EXTRA_PERMISSIONS"
        private val granted = mutableSetOf<String>()

        fun createRequestPermissionResultContract(): ActivityResultContract<Set<String>, Set<String>> =
            object : ActivityResultContract<Set<String>, Set<String>>() {
                override fun createIntent(context: Context, input: Set<String>): Intent =
                    Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input.toTypedArray())

                override fun parseResult(resultCode: Int, intent: Intent?): Set<String> {
                    val answered = if (resultCode == Activity.RESULT_OK) {
                        intent?.getStringArrayExtra(EXTRA_PERMISSIONS)?.toSet().orEmpty()
                    } else emptySet()
                    // The granted names are stored here for getGrantedPermissions to read. In the
                    // library, parseResult only reads the intent, and Health Connect itself keeps
                    // the grants.
                    return synchronized(granted) { granted += answered; granted.toSet() }
                }
            }
    }
}
