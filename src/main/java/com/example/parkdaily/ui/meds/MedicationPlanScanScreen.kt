/*
 * Reads a medication plan's DataMatrix code from a camera preview photo or a gallery image and
 * passes the parsed plan to onParsed. Both image sources end in processBitmap. It runs an ML Kit
 * barcode scan limited to DataMatrix, takes the first code with a non-empty raw value and parses
 * it with BMPPlanParser. No code, a parser error or a scan failure becomes a status message in
 * danger colour. The camera path checks the permission at tap time and asks for it if needed,
 * launching the camera once granted. The busy flag disables both buttons while a scan is running.
 */
package com.example.parkdaily.ui.meds

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.parkdaily.data.BMPPlanParser
import com.example.parkdaily.data.BMPPlanParserException
import com.example.parkdaily.data.ParsedBMPPlan
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Medication plan (BMP) path: a photo of the plan's DataMatrix code, from the camera or the gallery,
 * is read by ML Kit and parsed by [BMPPlanParser]; the plan goes to [onParsed] for review.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MedicationPlanScanScreen(
    onParsed: (ParsedBMPPlan) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    // A null status shows no message. Each new scan clears it.
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    fun processBitmap(bitmap: Bitmap?) {
        // A null bitmap means the camera was cancelled or the gallery image could not be decoded.
        // The call then returns without touching busy or status.
        if (bitmap == null) return
        busy = true
        status = null
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX).build(),
        )
        // Rotation 0 treats the bitmap as upright as delivered.
        scanner.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { codes ->
                busy = false
                // Codes whose raw value is null or empty are skipped. If several usable DataMatrix
                // codes are found, only the first is parsed.
                val raw = codes.firstOrNull { !it.rawValue.isNullOrEmpty() }?.rawValue
                if (raw == null) {
                    status = "Kein Plan-Code erkannt — bitte den Code oben rechts auf dem Plan fotografieren."
                } else {
                    try {
                        onParsed(BMPPlanParser.parse(raw))
                    } catch (e: BMPPlanParserException) {
                        // The parser's message is shown as it is. If the message is null, status
                        // becomes null and no text appears.
                        status = e.message
                    }
                }
            }
            .addOnFailureListener {
                busy = false
                status = "Scan fehlgeschlagen."
            }
            // Each scan has its own client, released once its result is in.
            .addOnCompleteListener { scanner.close() }
    }

    // The result is a preview-sized bitmap taken without saving a file, or null if the user backs
    // out.
    val takePicturePreview = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        processBitmap(bitmap)
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // A missing stream, a failed decode or any exception while opening the stream all end as
        // null, which processBitmap ignores.
        processBitmap(runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull())
    }
    // When granted, it goes straight on to the camera. On denial, the message points to the
    // gallery path, which needs no camera permission.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePicturePreview.launch(null)
        else status = "Kamerazugriff verweigert — wähle ein Foto aus der Galerie."
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Medikationsplan scannen") },
                navigationIcon = { AppTextButton("Abbrechen", onClick = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.canvasTop),
            )
        },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .background(Brush.verticalGradient(listOf(colors.canvasTop, colors.canvasBottom)))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Fotografiere den Code oben rechts auf deinem Medikationsplan. Danach prüfst du die Medikamente, bevor sie übernommen werden.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            )
            BigButton(
                text = if (busy) "Prüfe…" else "Plan fotografieren",
                onClick = {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    if (granted) takePicturePreview.launch(null) else cameraPermission.launch(Manifest.permission.CAMERA)
                },
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.PRIMARY,
                enabled = !busy,
            )
            BigButton(
                text = "Aus Galerie wählen",
                onClick = { pickImage.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.SECONDARY,
                enabled = !busy,
            )
            status?.let { Text(it, color = colors.danger) }
        }
    }
}
