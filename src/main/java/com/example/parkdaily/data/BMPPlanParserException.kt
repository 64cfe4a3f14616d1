/*
 * Errors the BMP parser throws: a missing plan prefix, or a failed XML parse carrying its message.
 */
package com.example.parkdaily.data

sealed class BMPPlanParserException(message: String) : Exception(message) {
    class NotBMPFormat : BMPPlanParserException("Kein gültiger BMP-Medikationsplan Format")
    class XmlParsingFailed(message: String) : BMPPlanParserException(message)
}
