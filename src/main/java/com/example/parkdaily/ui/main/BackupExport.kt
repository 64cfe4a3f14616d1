package com.example.parkdaily.ui.main

import android.content.Context
import android.net.Uri
import com.example.parkdaily.data.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the backup JSON to the chosen document and reports the outcome on the main thread.
 */
internal suspend fun backupExport(context: Context, uri: Uri, model: AppViewModel) {
    val ok = try {
        // A null stream from the resolver, or any exception while building or writing, counts as
        // failure; use closes the stream either way.
        context.contentResolver.openOutputStream(uri)?.use {
            it.write(model.buildBackupJson().toByteArray(Charsets.UTF_8))
        } != null
    } catch (_: Throwable) { false }
    // Toasts must be shown on the main thread, whatever dispatcher the write ran on.
    withContext(Dispatchers.Main) {
        backupSavedToast(context, ok)
    }
}
