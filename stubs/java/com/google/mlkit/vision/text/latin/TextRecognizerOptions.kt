// Stand-in for ML Kit's Latin text recognizer options (see InputImage.kt); the stand-in reads English-trained Latin text.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        /**
         * Lacks ML Kit's Builder.
         */
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
