/*
 * After the device boots, reads the stored medications from DataStore and hands them to
 * NotificationService.reschedule.
 */
package com.example.parkdaily.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, including a null intent, does nothing.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                val dataStore = DataStore(context)
                val medications = dataStore.medications()
                NotificationService.reschedule(context, medications)
            }
        }
    }
}
