// Stand-in for ML Kit's InputImage (ML Kit's AARs stay off the class path: their engines are native libraries
// that can't load under Robolectric). It holds the bitmap that the stand-in barcode scanner and text recognizer read.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /**
         * Rotates pixels here; ML Kit keeps rotationDegrees as metadata.
         */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true),
        )
    }
}
