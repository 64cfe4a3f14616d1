/*
 * Generates a PDF report from the view model's store and day plans, then offers it through a share
 * chooser on the main thread. An exception anywhere in these steps shows a failure toast instead,
 * including one thrown while starting the chooser.
 */
package com.example.parkdaily.ui.main

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.PdfReportService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun generatePdfReport(context: Context, vm: AppViewModel, days: MutableState<Int>) {
    val ok = runCatching {
        val file = PdfReportService.generate(context, days.value, vm.store, vm.dayPlans)
        // The authority must match a FileProvider the app declares, otherwise getUriForFile throws
        // and the failure path runs.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        withContext(Dispatchers.Main) { sharePdfAction(context, intent) }
    }.isSuccess
    if (!ok) withContext(Dispatchers.Main) { showPdfFailureToast(context) }
}
