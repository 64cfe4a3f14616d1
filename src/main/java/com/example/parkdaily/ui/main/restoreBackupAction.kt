/*
 * Restores app data from backup JSON and reports the outcome by toast, where null text means the
 * file could not be read.
 */
package com.example.parkdaily.ui.main

import android.content.Context
import android.widget.Toast
import com.example.parkdaily.data.AppViewModel

fun restoreBackupAction(jsonStr: String?, context: Context, vm: AppViewModel) {
    if (jsonStr == null) {
        Toast.makeText(context, "Datei konnte nicht gelesen werden", Toast.LENGTH_SHORT).show()
    } else {
        // The toast appears only once restoreBackup calls back with its result.
        vm.restoreBackup(jsonStr) { ok ->
            Toast.makeText(
                context,
                if (ok) "Daten wiederhergestellt" else "Keine gültige ParkDaily-Sicherung",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
