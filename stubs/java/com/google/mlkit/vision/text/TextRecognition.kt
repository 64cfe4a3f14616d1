// Stand-in for ML Kit's text recognition client and result (see InputImage.kt). It hands the work on to Tesseract:
// the bitmap goes to a temporary PNG, `tesseract <png> stdout` reads it on a worker thread, and its output comes back
// as a play-services Task of Text, whose blocks are Tesseract's paragraphs and whose lines are their lines.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor
import kotlin.concurrent.thread

object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = Tasks.call(WORKER) {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Needs a tesseract binary with English data on the PATH, unlike ML Kit; a non-zero
            // exit fails the Task.
            val tesseract = ProcessBuilder("tesseract", png.path, "stdout", "-l", "eng").start()
            val out = tesseract.inputStream.bufferedReader().readText()
            if (tesseract.waitFor() != 0) throw IOException("tesseract: exit ${tesseract.exitValue()}")
            Text(out)
        } finally {
            png.delete()
        }
    }

    private companion object {
        val WORKER = Executor { thread(isDaemon = true, block = it::run) }
    }
}

/**
 * Only textBlocks; ML Kit's Text also has text and boxes.
 */
class Text internal constructor(output: String) {
    val textBlocks: List<TextBlock> = output.split(Regex("\\n\\s*\\n"))
        .map { block -> block.lines().map { it.trim() }.filter { it.isNotEmpty() }.map(::Line) }
        .filter { it.isNotEmpty() }
        .map(::TextBlock)

    class TextBlock internal constructor(val lines: List<Line>)

    class Line internal constructor(val text: String)
}
