/*
 * Shows a short toast saying whether saving a backup succeeded, chosen by ok.
 */
package com.example.parkdaily.ui.main

import android.content.Context
import android.widget.Toast

fun backupSavedToast(context: Context, ok: Boolean) {
    Toast.makeText(context, if (ok) "Sicherung gespeichert" else "Sicherung fehlgeschlagen", Toast.LENGTH_SHORT).show()
}
