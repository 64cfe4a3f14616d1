/*
 * Offers a scan button that turns a photo into a medication suggestion. The button opens a source
 * dialog, the camera or gallery launcher delivers a bitmap, and a shared process step runs text
 * recognition in a coroutine. Compose state flags decide which of three dialogs shows, and they
 * disable the button with a progress label while recognition runs. The camera path checks the
 * CAMERA permission first and requests it only when it is missing; a denial shows an explanatory
 * dialog.
 */
package com.example.parkdaily.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.example.parkdaily.data.MedicationOCRService
import kotlinx.coroutines.launch

/**
 * Full-width button that auto-fills medication data by reading text
 * out of a chosen photo — either freshly captured via the camera or
 * picked from the gallery.
 *
 * Tapping the button opens a quick choice between "Kamera" and
 * "Aus Galerie".
 *
 * On a successful read, [onRecognized] is invoked with the non-null
 * [MedicationOCRService.Suggestion]. On no result a "Nichts erkannt"
 * dialog appears; the caller's screen state stays untouched.
 */
@Composable
fun MedicationPhotoScanButton(
    onRecognized: (MedicationOCRService.Suggestion) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // While true, the button is disabled and shows the progress label, so a second scan cannot
    // start during recognition.
    var isProcessing by remember { mutableStateOf(false) }
    var showSourceDialog by remember { mutableStateOf(false) }
    var showNoResultDialog by remember { mutableStateOf(false) }
    var showPermissionDialog by remember { mutableStateOf(false) }

    // Shared sink for both launchers; a null bitmap means the user cancelled or decoding failed,
    // so nothing happens and no dialog appears.
    fun process(bmp: Bitmap?) {
        if (bmp == null) return
        isProcessing = true
        // Recognition runs in the composition's coroutine scope, so it is cancelled if this button
        // leaves the composition.
        scope.launch {
            val result = MedicationOCRService.recognize(bmp)
            isProcessing = false
            // A null result from the service is the only path to the no-result dialog; in that
            // case the caller's callback is not invoked.
            if (result != null) {
                onRecognized(result)
            } else {
                showNoResultDialog = true
            }
        }
    }

    // GetContent yields a content Uri, or null when the picker is dismissed.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        val bmp = uri?.let {
            // runCatching turns any exception from opening the stream into null, which process
            // then ignores like a cancel.
            runCatching {
                ctx.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream)
            }.getOrNull()
        }
        process(bmp)
    }

    // TakePicturePreview returns a small in-memory Bitmap directly, so no file or Uri is needed
    // and it is launched with null input.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview(),
    ) { bmp -> process(bmp) }

    // Reached only when the permission was missing at tap time; a grant continues straight into
    // the camera.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) cameraLauncher.launch(null) else showPermissionDialog = true
    }

    // Checking first skips the system prompt when access is already granted.
    fun launchCamera() {
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) cameraLauncher.launch(null)
        else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Full-width labelled scan trigger; opens the photo source choice.
    BigButton(
        text = if (isProcessing) "Erkenne Text …" else "Foto scannen",
        onClick = { showSourceDialog = true },
        modifier = Modifier.fillMaxWidth(),
        variant = BigButtonVariant.SECONDARY,
        enabled = !isProcessing,
    )

    // Each choice clears the flag before launching, so the dialog is gone when the result comes
    // back.
    if (showSourceDialog) {
        AlertDialog(
            onDismissRequest = { showSourceDialog = false },
            title = { Text("Foto auswählen") },
            text = {
                Text(
                    "Wo soll das Foto herkommen?",
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            confirmButton = {
                AppTextButton(
                    text = "Kamera",
                    onClick = {
                        showSourceDialog = false
                        launchCamera()
                    },
                )
            },
            dismissButton = {
                Row {
                    AppTextButton(
                        text = "Aus Galerie",
                        onClick = {
                            showSourceDialog = false
                            galleryLauncher.launch("image/*")
                        },
                    )
                    AppTextButton(
                        text = "Abbrechen",
                        onClick = { showSourceDialog = false },
                    )
                }
            },
        )
    }

    // Shown only after a finished recognition that returned null.
    if (showNoResultDialog) {
        AlertDialog(
            onDismissRequest = { showNoResultDialog = false },
            title = { Text("Nichts erkannt") },
            text = {
                Text(
                    "Es konnte kein Text erkannt werden. Bitte prüfe die " +
                        "Eingabe von Hand. Tipp: Nah ran, gute Beleuchtung, " +
                        "Verpackung gerade ausrichten.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            confirmButton = {
                AppTextButton(text = "OK", onClick = { showNoResultDialog = false })
            },
        )
    }

    // Shown after the runtime request is denied; it explains where to allow access but does not
    // open the settings itself.
    if (showPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDialog = false },
            title = { Text("Kamera-Zugriff nötig") },
            text = {
                Text(
                    "Damit ParkDaily ein Foto von deinem Medikament machen " +
                        "kann, brauchst du die Kamera-Freigabe. Erlaube den " +
                        "Zugriff in den Android-Einstellungen.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            confirmButton = {
                AppTextButton(text = "OK", onClick = { showPermissionDialog = false })
            },
        )
    }
}
