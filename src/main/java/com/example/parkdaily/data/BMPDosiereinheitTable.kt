/*
 * Holds a public lookup table from single-character dosage-unit codes to display labels. The label
 * function adds input normalization and a fallback, so it never returns null.
 */
package com.example.parkdaily.data

/**
 * Maps BMP dosage-unit codes to their German labels; unknown codes fall back to "Code <code>".
 */
internal object BMPDosiereinheitTable {
    /**
     * Keys are single lowercase characters, digits 0 to 9 followed by letters a to w.
     */
    val labels: Map<String, String> = mapOf(
        "0" to "Messlöffel",
        "1" to "Messbecher",
        "2" to "Stück",
        "3" to "Pkg.",
        "4" to "Flasche",
        "5" to "Beutel",
        "6" to "Hub",
        "7" to "Tropfen",
        "8" to "Teelöffel",
        "9" to "Esslöffel",
        "a" to "Ea",
        "b" to "Tasse",
        "c" to "Applikatorfüllung",
        "d" to "Augenbadewanne",
        "e" to "Dosierbriefchen",
        "f" to "Dosierpipette",
        "g" to "Dosierspritze",
        "h" to "Einzeldosis",
        "i" to "Glas",
        "j" to "Likörglas",
        "k" to "Messkappe",
        "l" to "Messschale",
        "m" to "Mio E",
        "n" to "Mio IE",
        "o" to "Pipettenteilstrich",
        "p" to "Sprühstoß",
        "q" to "IE",
        "r" to "cm",
        "s" to "l",
        "t" to "ml",
        "u" to "g",
        "v" to "kg",
        "w" to "mg"
    )

    fun label(code: String): String {
        // Trimming and lowercasing make " A " and "a" hit the same entry. The fallback keeps the
        // raw code, so " z " gives "Code  z ".
        val key = code.trim().lowercase()
        return labels[key] ?: "Code $code"
    }
}
