/*
 * Opens a system chooser that lets the user pick the app for the share intent.
 */
package com.example.parkdaily.ui.main

import android.content.Context
import android.content.Intent

fun sharePdfAction(context: Context, intent: Intent) {
    context.startActivity(Intent.createChooser(intent, "PDF-Bericht teilen"))
}
