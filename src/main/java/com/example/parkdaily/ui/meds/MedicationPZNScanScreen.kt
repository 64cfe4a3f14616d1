/*
 * Composable screen that obtains a PZN in one of three ways (a camera snapshot, a gallery image or
 * typed digits) and reports the first catalog match through onPick. Images go through
 * processBitmap, which scans them with ML Kit, and the first non-empty code is handed to
 * resolveAndPick. Typed digits go straight to resolveAndPick. Three pieces of remembered state tie
 * these paths together: busy locks the buttons while work runs, status carries the latest message,
 * and handled stops onPick from firing twice. Each button resets handled before it starts a new
 * attempt.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.parkdaily.data.PZNLookupService
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.AppTextButton
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Barcode → PZN path. ML Kit scans the code on the box (from the camera or
 * the gallery); its PZN is resolved against [PZNLookupService] and the result
 * is handed back so the caller can drop it into the add/edit form. The PZN can
 * also be typed in manually.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MedicationPZNScanScreen(
    onPick: (PZNLookupService.Result, String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // Remembered, so one lookup service instance serves every scan and manual lookup while this
    // screen stays in composition.
    val pznService = remember { PZNLookupService(context) }
    // Holds only the digits of the manual field. resolveAndPick filters its input again, so
    // scanned and typed values pass through the same check.
    var manual by remember { mutableStateOf("") }
    // Holds the last error or hint message. Null hides the message line at the bottom of the
    // column.
    var status by remember { mutableStateOf<String?>(null) }
    // True while a scan or lookup runs. It disables all three buttons, relabels the camera button,
    // and makes resolveAndPick refuse new work.
    var busy by remember { mutableStateOf(false) }
    // Set once onPick has fired, so a later lookup that finishes cannot deliver a second result.
    // It is a plain remembered object rather than Compose state, so flipping it triggers no
    // recomposition.
    val handled = remember { AtomicBoolean(false) }

    // Removes every non-digit, requires at least seven digits, then asks the service for a match.
    // For example, a scanned PZN-01234567 becomes 01234567 and is looked up, while 123456 only
    // sets the error message.
    fun resolveAndPick(raw: String) {
        if (handled.get() || busy) return
        busy = true
        scope.launch {
            try {
                val digits = raw.filter { it.isDigit() }
                if (digits.length < 7) {
                    status = "Kein gültiger PZN-Code erkannt."
                    return@launch
                }
                val found = pznService.lookup(digits)
                if (found == null) {
                    status = "PZN $digits nicht im Parkinson-Katalog gefunden."
                } else if (handled.compareAndSet(false, true)) {
                    onPick(found, PZNLookupService.normalizePZN(digits))
                }
            } finally {
                busy = false
            }
        }
    }

    // A null bitmap is ignored without touching busy or status. This is how a cancelled camera
    // shot or an unreadable gallery file ends.
    fun processBitmap(bitmap: Bitmap?) {
        if (bitmap == null) return
        busy = true
        status = null
        // A rotation of 0 means the bitmap is scanned exactly as delivered, with no orientation
        // correction.
        val input = InputImage.fromBitmap(bitmap, 0)
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_DATA_MATRIX,
                Barcode.FORMAT_ALL_FORMATS,
            ).build(),
        )
        scanner.process(input)
            .addOnSuccessListener { codes ->
                busy = false
                // Only the first detected code with a non-empty raw value is used; any further
                // codes in the same image are ignored.
                val raw = codes.firstOrNull { !it.rawValue.isNullOrEmpty() }?.rawValue
                if (raw != null) resolveAndPick(raw)
                else status = "Kein Barcode erkannt — bitte erneut fotografieren oder manuell eingeben."
            }
            .addOnFailureListener {
                busy = false
                status = "Scan fehlgeschlagen."
            }
            // Each scan has its own client, released once its result is in.
            .addOnCompleteListener { scanner.close() }
    }

    val takePicturePreview = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview(),
        onResult = { bitmap: Bitmap? -> processBitmap(bitmap) },
    )
    val pickImage = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            uri ?: return@rememberLauncherForActivityResult
            val bitmap = runCatching {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            processBitmap(bitmap)
        },
    )
    // Requested only when the camera permission is missing. On grant it opens the preview capture
    // immediately; on denial it points the user to the gallery or manual entry.
    val cameraPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) takePicturePreview.launch(null)
            else status = "Kamerazugriff verweigert — nutze manuelle Eingabe oder Galerie."
        },
    )

    // Checks the permission first, so a camera that is already allowed opens without a system
    // dialog.
    fun launchCamera() {
        handled.set(false)
        val ok = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (ok) takePicturePreview.launch(null)
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Packung scannen") },
                navigationIcon = {
                    AppTextButton("Abbrechen", onClick = onCancel)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.canvasTop),
            )
        },
    ) { inner ->
        Column(
            modifier
                .fillMaxSize()
                .padding(inner)
                .background(Brush.verticalGradient(listOf(colors.canvasTop, colors.canvasBottom)))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Fotografiere den Barcode/QR der Packung oder gib die PZN manuell ein.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            )

            BigButton(
                text = if (busy) "Prüfe…" else "Barcode fotografieren",
                onClick = { launchCamera() },
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.PRIMARY,
                enabled = !busy,
            )

            BigButton(
                text = "Aus Galerie wählen",
                onClick = {
                    handled.set(false)
                    pickImage.launch("image/*")
                },
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.SECONDARY,
                enabled = !busy,
            )

            HorizontalDivider()
            Text("PZN manuell eingeben", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = manual,
                onValueChange = { manual = it.filter { c -> c.isDigit() }.take(12) },
                label = { Text("PZN") },
                modifier = Modifier.fillMaxWidth(),
            )
            // The seven-digit minimum in enabled matches the check in resolveAndPick, so the
            // button stays disabled until a lookup could pass it.
            BigButton(
                text = "Nachschlagen",
                onClick = { handled.set(false); resolveAndPick(manual) },
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.SECONDARY,
                enabled = !busy && manual.length >= 7,
            )

            // One line shows errors, the not-found notice and the permission hint alike, all in
            // the danger color.
            status?.let {
                Text(it, color = colors.danger)
            }
        }
    }
}
