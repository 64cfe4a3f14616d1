/*
 * Turns a BMP medication plan XML string into a ParsedBMPPlan by streaming it through a SAX
 * handler. parse rejects input that doesn't start with "<MP" after trimming. The handler then
 * fills the patient fields from MP and P elements and builds one ParsedBMPMedication per M
 * element, which it collects when that M closes. Its currentMed and flag carry state from
 * startElement to endElement, so W elements only count inside an open M. Failures that are not
 * already parser exceptions are rethrown as XmlParsingFailed.
 */
package com.example.parkdaily.data

import java.io.StringReader
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import javax.xml.parsers.SAXParserFactory

object BMPPlanParser {
    /**
     * Parses raw BMP medication plan payload (XML string) and extracts medications.
     */
    fun parse(rawPayload: String): ParsedBMPPlan {
        val trimmed = rawPayload.trim()
        // The prefix check runs on trimmed text, so leading whitespace passes, but an input that
        // begins with an XML declaration ("<?xml") is rejected with NotBMPFormat.
        if (!trimmed.startsWith("<MP")) {
            throw BMPPlanParserException.NotBMPFormat()
        }

        return try {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = false
            val saxParser = factory.newSAXParser()
            val parsedPlan = ParsedBMPPlan()
            // Medications are collected here and assigned to the plan only after the whole
            // document has parsed.
            val medications = mutableListOf<ParsedBMPMedication>()

            val handler = object : DefaultHandler() {
                private var currentMed: ParsedBMPMedication? = null
                private var currentMedHasWirkstoff = false

                // External entities are never loaded; they resolve to empty content
                override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
                    return InputSource(StringReader(""))
                }

                override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
                    // Falls back to localName when the parser reports an empty qName.
                    val tagName = qName.takeIf { it.isNotEmpty() } ?: localName

                    when (tagName) {
                        "MP" -> {
                            // Meta-Daten auslesen
                            attributes.getValue("g")?.let { parsedPlan.patientFirstName = it }
                            attributes.getValue("f")?.let { parsedPlan.patientLastName = it }
                            attributes.getValue("b")?.let { parsedPlan.patientBirthDate = it }
                        }
                        "P" -> {
                            // This mirrors the MP mapping. Elements arrive in document order, so a
                            // later element's present attributes overwrite earlier values and its
                            // absent attributes leave them untouched.
                            attributes.getValue("g")?.let { parsedPlan.patientFirstName = it }
                            attributes.getValue("f")?.let { parsedPlan.patientLastName = it }
                            attributes.getValue("b")?.let { parsedPlan.patientBirthDate = it }
                        }
                        "M" -> {
                            val med = ParsedBMPMedication()

                            med.pzn = attributes.getValue("p")
                            med.handelsname = attributes.getValue("a")
                            // An empty "fd" falls back to "f": fd="" with f="X" gives "X". If both
                            // are missing, the value is null.
                            med.darreichungsform = attributes.getValue("fd")?.takeIf { it.isNotEmpty() } ?: attributes.getValue("f")

                            // Non-numeric values such as "1/2" become null and do not fail the
                            // parse.
                            med.morgens = attributes.getValue("m")?.toDoubleOrNull()
                            med.mittags = attributes.getValue("d")?.toDoubleOrNull()
                            med.abends = attributes.getValue("v")?.toDoubleOrNull()
                            med.nachts = attributes.getValue("h")?.toDoubleOrNull()
                            med.freitextDosierung = attributes.getValue("t")

                            val unitName = attributes.getValue("dud")
                            val unitCode = attributes.getValue("du")
                            // A nonempty unit name takes precedence. The code is looked up through
                            // BMPDosiereinheitTable only when the name is null or empty.
                            med.dosiereinheit = if (!unitName.isNullOrEmpty()) {
                                unitName
                            } else if (!unitCode.isNullOrEmpty()) {
                                BMPDosiereinheitTable.label(unitCode)
                            } else {
                                null
                            }

                            med.hinweise = attributes.getValue("i")
                            med.grund = attributes.getValue("r")
                            currentMed = med
                            currentMedHasWirkstoff = false
                        }
                        "W" -> {
                            // Nur den ersten Wirkstoff übernehmen
                            if (currentMed != null && !currentMedHasWirkstoff) {
                                currentMed?.wirkstoff = attributes.getValue("w")
                                currentMed?.staerke = attributes.getValue("s")
                                currentMedHasWirkstoff = true
                            }
                        }
                    }
                }

                override fun endElement(uri: String, localName: String, qName: String) {
                    val tagName = qName.takeIf { it.isNotEmpty() } ?: localName
                    if (tagName == "M") {
                        // A medication is added only when its M element closes. The flag is also
                        // reset here and at each M start, so every medication takes its own first
                        // W.
                        currentMed?.let { medications.add(it) }
                        currentMed = null
                        currentMedHasWirkstoff = false
                    }
                }
            }

            // Parsing is synchronous, so all handler callbacks run during this call.
            saxParser.parse(InputSource(StringReader(trimmed)), handler)
            parsedPlan.medications = medications
            parsedPlan
        } catch (e: BMPPlanParserException) {
            // Parser exceptions are rethrown unchanged, so the generic catch below does not wrap
            // them again.
            throw e
        } catch (e: Exception) {
            // SAX, I/O and parser-configuration errors land here. The message falls back to a
            // German default when localizedMessage is null.
            throw BMPPlanParserException.XmlParsingFailed(e.localizedMessage ?: "Fehler beim XML-Parsing")
        }
    }
}
