package com.example.parkdaily.data

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Heuristic on-device OCR for medication packaging.
 *
 * Reads the recognized lines and proposes a *name* and a *dose*.
 * It never attempts to be a full label parser.
 */
object MedicationOCRService {

    private val recognizer: TextRecognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    data class Suggestion(val name: String?, val dose: String?)

    // Dose patterns such as 150mg, 0.25mg, 50 mg, 10mg/100mg.
    private val dosePattern = Regex(
        "\\d+([.,]\\d+)?(\\s*/\\s*\\d+([.,]\\d+)?)?\\s*(mg|mcg|µg|ml|g)\\b",
        RegexOption.IGNORE_CASE
    )

    // Tokens that are usually NOT the medication name on a box.
    private val boilerplate = listOf(
        "packungsbeilage", "gebrauchsinformation", "pzn", "chargenbezeichnung",
        "verfallsdatum", "apothekenpflichtig"
    )

    /** Returns the best (name, dose) guess, or null if nothing plausible was read. */
    suspend fun recognize(bitmap: Bitmap): Suggestion? {
        /**
         * Any exception from recognition becomes an empty list, so this returns null instead of
         * throwing.
         */
        val lines = runCatching { recognizeLines(bitmap) }.getOrElse { emptyList() }
        if (lines.isEmpty()) return null

        val dose = lines.firstNotNullOfOrNull { doseMatch(it) }
        // Name = first line that isn't the dose, contains a letter, has a
        // sensible length and isn't obvious leaflet boilerplate.
        val name = lines.firstOrNull { line ->
            isPlausibleName(line) && (dose == null || line != dose)
        }

        if (name == null && dose == null) return null
        return Suggestion(name = name, dose = dose)
    }

    private suspend fun recognizeLines(bitmap: Bitmap): List<String> =
        suspendCancellableCoroutine { cont ->
            val image = InputImage.fromBitmap(bitmap, 0)
            recognizer.process(image)
                .addOnSuccessListener { result ->
                    val lines = result.textBlocks
                        .flatMap { block -> block.lines.map { it.text } }
                    cont.resume(lines)
                }
                .addOnFailureListener { cont.resume(emptyList()) }
        }

    private fun doseMatch(line: String): String? =
        dosePattern.find(line)?.value?.trim()

    private fun isPlausibleName(line: String): Boolean {
        val trimmed = line.trim()
        // Accepts 3 to 40 characters after trimming; "Ab" is rejected.
        if (trimmed.length < 3 || trimmed.length > 40) return false
        // A name must contain at least one letter.
        if (trimmed.none { it.isLetter() }) return false
        val lower = trimmed.lowercase()
        // Substring match, so "PZN 1234" is rejected as a whole line.
        return boilerplate.none { lower.contains(it) }
    }
}
