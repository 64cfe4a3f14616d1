/*
 * Fakes PdfDocument's native calls with a fixed handle and hand-built PDF text, so nothing drawn
 * on a page reaches the output, unlike the platform.
 */
package com.example.parkdaily

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the native part of android.graphics.pdf.PdfDocument, which Robolectric lacks (a test
 * source, registered with @Config(shadows = [ShadowPdfDocument::class])). PdfDocument's own Java code
 * keeps running: each page gets a canvas without a bitmap, and writeTo writes a plain PDF with
 * one empty page, of the page's size, for every finished page.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var document: PdfDocument

    @Implementation protected fun nativeCreateDocument(): Long = 1

    @Implementation protected fun nativeFinishPage(handle: Long) {}

    @Implementation protected fun nativeClose(handle: Long) {}

    @Implementation protected fun nativeWriteTo(handle: Long, out: OutputStream, chunk: ByteArray) {
        val pages = document.pages
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pages.size} >>",
        ) + pages.map { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>" }
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    companion object {
        /** A fresh bitmap-less canvas, made the way `Canvas()` makes its own. */
        @JvmStatic @Implementation
        fun nativeStartPage(handle: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, 0L) as Long
    }
}
