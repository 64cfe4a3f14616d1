// Stand-in for ML Kit's Barcode (see InputImage.kt): the formats the app asks for and the decoded text of one code.
package com.google.mlkit.vision.barcode.common

/**
 * Only rawValue, unlike ML Kit's richer Barcode.
 */
class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_CODE_128 = 1
        const val FORMAT_DATA_MATRIX = 2
        const val FORMAT_EAN_13 = 4
        const val FORMAT_EAN_8 = 8
        const val FORMAT_QR_CODE = 16
    }
}
