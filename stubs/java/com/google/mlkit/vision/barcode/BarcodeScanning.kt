// Stand-in for ML Kit's barcode scanning client (see InputImage.kt). It hands the work on to ZXing: the bitmap's
// pixels are decoded on a worker thread and the result comes back as a play-services Task, as from ML Kit.
package com.google.mlkit.vision.barcode

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executor
import kotlin.concurrent.thread

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
    class Builder {
        private var formats = setOf(Barcode.FORMAT_ALL_FORMATS)

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply { formats = setOf(format) + moreFormats.toSet() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {
    /**
     * Flags with no ZXing entry are dropped silently, and Code 39 is read only under
     * FORMAT_ALL_FORMATS, whereas ML Kit reads every requested format it supports.
     */
    private val formats: List<BarcodeFormat> =
        if (Barcode.FORMAT_ALL_FORMATS in options.formats) ALL
        else options.formats.mapNotNull { BY_FORMAT[it] }

    /** The codes found in the image: one at most, none when ZXing finds no readable code. */
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(WORKER) { decode(image.bitmap) }

    /** ZXing holds nothing between scans, so there is nothing to release. */
    fun close() {}

    private fun decode(bitmap: Bitmap): List<Barcode> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true)
        return try {
            listOf(Barcode(MultiFormatReader().decode(image, hints).text))
        } catch (_: ReaderException) {
            emptyList()
        }
    }

    private companion object {
        val BY_FORMAT = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
        )
        // Every format, with Code 39, which German packs carry their PZN in.
        val ALL = BY_FORMAT.values + BarcodeFormat.CODE_39
        /**
         * Each scan starts its own daemon thread, so a stuck decode never keeps the JVM from
         * exiting.
         */
        val WORKER = Executor { thread(isDaemon = true, block = it::run) }
    }
}
