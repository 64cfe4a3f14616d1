/*
 * Feeds short XML strings to BMPPlanParser.parse in plain JUnit, without Android. The tests check
 * the patient and medication fields it returns and the exception type it throws for bad input.
 * Each test covers one reading rule: where a field comes from, which value wins and how codes are
 * turned into text.
 */
package com.example.parkdaily.scan

import com.example.parkdaily.data.BMPPlanParser
import com.example.parkdaily.data.BMPPlanParserException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules by which BMPPlanParser reads the XML of the German medication plan (BMP). */
class BMPPlanParserTest {
    @Test fun patient_comesFromMP_andPOverridesIt() {
        // The last name comes only from MP. The given name and birth date on P replace those on
        // MP.
        val plan = BMPPlanParser.parse(""" <MP g="Alt" f="Name" b="19000101"><P g="Erika" b="19520304"/></MP> """)
        assertEquals("Erika", plan.patientFirstName)
        assertEquals("Name", plan.patientLastName)
        assertEquals("19520304", plan.patientBirthDate)
    }

    @Test fun medication_attributes_firstActiveSubstanceOnly_inDocumentOrder() {
        val plan = BMPPlanParser.parse(
            """<MP><S><M p="02157361" a="Madopar" fd="" f="Tbl" m="1" d="0.5" v="0" h="1/2" t="bei Bedarf" i="nuechtern" r="Parkinson">""" +
                """<W w="Levodopa" s="100 mg"/><W w="Benserazid" s="25 mg"/></M><M fd="Kps" a="PK-Merz"/></S></MP>""",
        )
        // Medications keep document order. An empty fd leaves the form from f, while a filled fd
        // is used. The "1/2" in h gives null rather than a number, and only the first W supplies
        // substance and strength.
        val (first, second) = plan.medications
        assertEquals("02157361", first.pzn)
        assertEquals("Madopar", first.handelsname)
        assertEquals("Tbl", first.darreichungsform)
        assertEquals(listOf(1.0, 0.5, 0.0, null), listOf(first.morgens, first.mittags, first.abends, first.nachts))
        assertEquals("bei Bedarf", first.freitextDosierung)
        assertEquals("nuechtern", first.hinweise)
        assertEquals("Parkinson", first.grund)
        assertEquals("Levodopa", first.wirkstoff)
        assertEquals("100 mg", first.staerke)
        assertEquals("Kps", second.darreichungsform)
        assertNull(second.wirkstoff)
        assertNull(second.dosiereinheit)
    }

    @Test fun doseUnit_nameWinsOverCode_codeGoesThroughTheTable() {
        // A dud name wins over its du code. A code is looked up in the parser's table, and an
        // unknown code comes back as "Code " followed by the code.
        val units = BMPPlanParser.parse(
            """<MP><M du="1" dud="Hub"/><M du="1"/><M du="W"/><M du="p"/><M du="Z"/></MP>""",
        ).medications.map { it.dosiereinheit }
        assertEquals(listOf("Hub", "Messbecher", "mg", "Sprühstoß", "Code Z"), units)
    }

    @Test fun payloadThatIsNoPlan_orBrokenXml_throwsItsError() {
        // A well-formed but empty MP and a non-XML string both raise NotBMPFormat; only mismatched
        // tags raise XmlParsingFailed.
        val notPlan = assertThrows(BMPPlanParserException.NotBMPFormat::class.java) { BMPPlanParser.parse("<?xml version=\"1.0\"?><MP/>") }
        assertEquals("Kein gültiger BMP-Medikationsplan Format", notPlan.message)
        assertThrows(BMPPlanParserException.NotBMPFormat::class.java) { BMPPlanParser.parse("-02157361") }
        assertThrows(BMPPlanParserException.XmlParsingFailed::class.java) { BMPPlanParser.parse("<MP><S><M></S>") }
    }
}
