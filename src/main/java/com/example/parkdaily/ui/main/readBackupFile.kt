/*
 * Reads a backup's full text from a content URI and passes it to restoreBackupAction on the main
 * thread.
 */
package com.example.parkdaily.ui.main

import android.content.Context
import android.net.Uri
import com.example.parkdaily.data.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readBackupFile(context: Context, uri: Uri, vm: AppViewModel) {
    // A null stream and a read exception both yield null, which is later reported as an unreadable
    // file.
    val jsonStr = runCatching {
        context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
    }.getOrNull()
    withContext(Dispatchers.Main) {
        restoreBackupAction(jsonStr, context, vm)
    }
}
